/*
 * Exercises mail printing end to end against a local GreenMail server, from adding and checking an
 * account to listing folders, paging messages, showing one message and printing it. Each test gets
 * a fresh server with one mailbox user, and messages are put straight into that mailbox by
 * deliver. The account helper registers an account and makes it current, and the activities under
 * test read it from there. Work in the activities runs off the main thread, so the tests poll with
 * Device.waitFor until a task finishes or an adapter changes before asserting.
 */
package com.velralio.konan;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.velralio.konan.manager.EmailAccountsManager;
import com.velralio.konan.util.email.EmailAccount;
import com.velralio.konan.util.email.MailReceiver;

import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * DeviceWebView replaces the WebView shadow so shown can read the HTML last handed to the mail
 * view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWebView.class)
public class MailPrintTest {

    /** Patterns.EMAIL_ADDRESS wants a dot in the domain; the login is the whole address. */
    static final String READER = "reader@mail.test";

    /**
     * Started in setUp and stopped in tearDown, so no messages or folders carry over between
     * tests.
     */
    GreenMail mail;
    /**
     * The only mailbox user: anything passed to deliver, and every folder created in a test,
     * belongs to it.
     */
    GreenMailUser alice;

    @Before
    public void setUp() {
        // Device.playDevice runs before the server starts in every test.
        Device.playDevice();
        mail = Device.startMailServer();
        // GreenMail's setUser takes address, login and password; the login is the full address, as
        // the comment on READER says.
        alice = mail.setUser(READER, READER, Device.PASSWORD);
    }

    @After
    public void tearDown() {
        mail.stop();
    }

    /**
     * Builds a message from bob@localhost to READER, with its sent date taken from the time in
     * milliseconds, and stores it in the mailbox without going through SMTP. For example, time
     * 1700000000000L becomes a Date of that many milliseconds since the epoch.
     */
    void deliver(String subject, Object content, String type, long time) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new java.util.Properties()));
        message.setFrom(new InternetAddress("bob@localhost"));
        message.setRecipient(jakarta.mail.Message.RecipientType.TO, new InternetAddress(READER));
        message.setSubject(subject);
        message.setSentDate(new Date(time));
        // A multipart body goes through setContent(Multipart), which supplies its own content
        // type, so callers pass null as the type in that case.
        if (content instanceof MimeMultipart) {
            message.setContent((MimeMultipart) content);
        } else {
            message.setContent(content, type);
        }
        // saveChanges writes the MIME headers that follow from the content before the message is
        // stored.
        message.saveChanges();
        alice.deliver(message);
    }

    /**
     * Only the string "pop3" selects POP3; any other protocol falls through to IMAP. Security is
     * always none. The user name is "reader" while the address is READER, so tests can tell the
     * two fields apart.
     */
    static EmailAccount account(String protocol, String port) {
        EmailAccount account = new EmailAccount();
        account.setEmailAddress(READER);
        account.setUsername("reader");
        account.setPassword(Device.PASSWORD);
        account.setServerAddress("localhost");
        account.setServerPort(port);
        account.setSelectedProtocolIndex(protocol.equals("pop3") ? EmailAccount.POP3_INDEX : EmailAccount.IMAP_INDEX);
        account.setSelectedSecurityTypeIndex(EmailAccount.NONE_INDEX);
        // Adding the account and making it current is what later activities use, since they are
        // built without an account extra.
        EmailAccountsManager manager = EmailAccountsManager.getInstance(RuntimeEnvironment.getApplication());
        manager.addAccount(account);
        manager.setCurrentEmailAccount(account);
        return account;
    }

    /**
     * Builds the add-account form from the intent, fills all five fields and presses finish. The
     * form's response shows either as a toast or as the activity finishing, which is why the
     * activity is returned to the caller.
     */
    AddEmailAccountActivity fill(Intent intent, String address, String user, String password, String server, String port) {
        AddEmailAccountActivity add = Robolectric.buildActivity(AddEmailAccountActivity.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.email_address_et)).setText(address);
        ((EditText) add.findViewById(R.id.username_et)).setText(user);
        ((EditText) add.findViewById(R.id.password_et)).setText(password);
        ((EditText) add.findViewById(R.id.server_address_et)).setText(server);
        ((EditText) add.findViewById(R.id.server_port_et)).setText(port);
        add.findViewById(R.id.finish).performClick();
        return add;
    }

    /**
     * Walks the whole path from the main list to the account list, the add form and then the
     * folders.
     */
    @Test
    public void anAccountIsCheckedSavedListedAndOpensItsFolders() {
        // Item 4 of the main list is "Mail print", as MainActivityTest lists it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.main_func_list)).performItemClick(null, 4, 4);
        ActivityController<EmailAccountsActivity> accounts = Robolectric.buildActivity(
                EmailAccountsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        accounts.get().findViewById(R.id.add_account).performClick();
        Intent toAdd = shadowOf(accounts.get()).getNextStartedActivity();

        AddEmailAccountActivity add = fill(toAdd, READER, "reader", Device.PASSWORD, "localhost", "3143");
        // Finishing happens only after the form has checked the account, which runs off the main
        // thread.
        Device.waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Robolectric does not pass results back by itself, so the form's result is handed to the
        // account list by hand.
        shadowOf(accounts.get()).receiveResult(toAdd, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        assertEquals(EmailFoldersActivity.class.getName(),
                shadowOf(accounts.get()).getNextStartedActivity().getComponent().getClassName());

        // Clearing the singleton field makes the next getInstance build a new manager, so the
        // assertions below see the stored account and not the one still held in memory.
        Device.setStatic(EmailAccountsManager.class, "mEmailAccountsManager", null);
        // Pausing and resuming makes the account list read its accounts again from the new
        // manager.
        accounts.pause().resume();
        ListView list = accounts.get().findViewById(R.id.email_accounts);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(READER, ((TextView) row.findViewById(R.id.account_address)).getText().toString());
        assertEquals("reader", ((TextView) row.findViewById(R.id.account_name)).getText().toString());
        assertEquals("3143", EmailAccountsManager.getInstance(main).getEmailAccounts().get(0).getServerPort());
    }

    @Test
    public void theFormsMistakesGiveTheirHints() {
        // Each row gets exactly one field wrong; the last column is the hint expected for it. The
        // second row fails because "reader" has no @ and no domain.
        String[][] cases = {
                { "", "reader", "secret", "localhost", "3143", "Please enter a valid mail address." },
                { "reader", "reader", "secret", "localhost", "3143", "Please enter a valid mail address." },
                { READER, "", "secret", "localhost", "3143", "Please enter the user name." },
                { READER, "reader", "", "localhost", "3143", "Please enter the password." },
                { READER, "reader", "secret", "", "3143", "Please enter the server address." },
                { READER, "reader", "secret", "localhost", "", "Please enter the server port." } };
        for (String[] c : cases) {
            fill(new Intent(), c[0], c[1], c[2], c[3], c[4]);
            assertEquals(c[5], ShadowToast.getTextOfLatestToast());
        }
        // Every field is well formed but the password does not match the server's, so the failure
        // can only come from the server check.
        AddEmailAccountActivity add = fill(new Intent(), READER, "reader", "wrong", "localhost", "3143");
        // The six cases above each showed one toast, so the count passing cases.length means the
        // server check has answered.
        Device.waitFor(() -> ShadowToast.shownToastCount() > cases.length);
        assertEquals("The user name or password is wrong.", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertTrue(EmailAccountsManager.getInstance(add).getEmailAccounts().isEmpty());
    }

    @Test
    public void protocolAndSecurityChangeTheLabelAndDefaultPort() {
        // A new form starts on IMAP with no security, and its default port is 143.
        AddEmailAccountActivity add = Robolectric.buildActivity(AddEmailAccountActivity.class).setup().get();
        TextView label = add.findViewById(R.id.server_address_text);
        EditText port = add.findViewById(R.id.server_port_et);
        assertEquals("143", port.getText().toString());
        add.findViewById(R.id.protocol).performClick();
        // Choosing protocol index 1 switches both the label and the default port to POP3's: 110.
        PrinterSettingsTest.pick(1);
        assertEquals("POP3 server", label.getText().toString());
        assertEquals("110", port.getText().toString());
        add.findViewById(R.id.security_type).performClick();
        // Security index 1 on POP3 gives 995, and switching back to IMAP keeps that security and
        // gives 993.
        PrinterSettingsTest.pick(1);
        assertEquals("995", port.getText().toString());
        add.findViewById(R.id.protocol).performClick();
        PrinterSettingsTest.pick(0);
        assertEquals("IMAP server", label.getText().toString());
        assertEquals("993", port.getText().toString());
    }

    /**
     * Folders are fetched in the background, so the adapter is absent until the fetch ends.
     */
    static ListView folders(EmailFoldersActivity activity) {
        ListView list = activity.findViewById(R.id.email_folder_list);
        Device.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    static String folderName(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.folder_name)).getText().toString();
    }

    @Test
    public void accountsAreDeletedAndEditedAndTheirFoldersListed() throws Exception {
        // Created before the account exists, so the very first IMAP listing holds INBOX and then
        // Archive.
        mail.getManagers().getImapHostManager().createMailbox(alice, "Archive");
        account("imap", "3143");
        EmailFoldersActivity imap = Robolectric.buildActivity(EmailFoldersActivity.class).setup().get();
        ListView list = folders(imap);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("INBOX", folderName(list, 0));
        assertEquals("Archive", folderName(list, 1));
        // Tapping a folder passes that folder's name on to the message list.
        list.performItemClick(null, 1, 1);
        Intent toList = shadowOf(imap).getNextStartedActivity();
        assertEquals("Archive", toList.getStringExtra(EmailListActivity.EXTRA_EMAIL_FOLDER));

        imap.findViewById(R.id.settings).performClick();
        Intent toSettings = shadowOf(imap).getNextStartedActivity();
        AddEmailAccountActivity settings = Robolectric.buildActivity(AddEmailAccountActivity.class, toSettings).setup().get();
        assertEquals(READER, ((EditText) settings.findViewById(R.id.email_address_et)).getText().toString());
        assertEquals("3143", ((EditText) settings.findViewById(R.id.server_port_et)).getText().toString());
        assertEquals("Mail account settings", ((TextView) settings.findViewById(R.id.title)).getText().toString());
        // The shown folders stay whole while the edited account's folders are fetched again.
        android.widget.ListAdapter shownAdapter = list.getAdapter();
        // The result carries the current account under the "email.account" key, the same way the
        // settings form returns an edited account.
        shadowOf(imap).receiveResult(toSettings, Activity.RESULT_OK,
                new Intent().putExtra("email.account", EmailAccountsManager.getInstance(imap).getCurrentEmailAccount()));
        assertEquals(2, shownAdapter.getCount());
        ListView refetched = list;
        // Returns only when the list holds a new adapter, which means the fetch for the edited
        // account has finished.
        Device.waitFor(() -> refetched.getAdapter() != shownAdapter);
        assertEquals(2, refetched.getAdapter().getCount());

        // The POP3 account is on the same server and mailbox but lists only INBOX, even though
        // Archive exists there.
        account("pop3", "3110");
        EmailFoldersActivity pop = Robolectric.buildActivity(EmailFoldersActivity.class).setup().get();
        list = folders(pop);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("INBOX", folderName(list, 0));

        EmailAccountsActivity accounts = Robolectric.buildActivity(EmailAccountsActivity.class).setup().get();
        ListView accountList = accounts.findViewById(R.id.email_accounts);
        // A long press on the first row, followed by choice 0, deletes that account.
        accountList.getOnItemLongClickListener().onItemLongClick(accountList, null, 0, 0);
        PrinterSettingsTest.pick(0);
        assertEquals(0, accountList.getAdapter().getCount());
        // Building a fresh manager again checks that the deletion was stored and not just dropped
        // from the list.
        Device.setStatic(EmailAccountsManager.class, "mEmailAccountsManager", null);
        assertTrue(EmailAccountsManager.getInstance(accounts).getEmailAccounts().isEmpty());
    }

    /** Hands an intent on as a device does: written to a parcel and read back. */
    static Intent parcelled(Intent intent) {
        // Writing and reading the intent through a Parcel forces every extra to be serialised, as
        // it would be when passed between processes.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Reading must start from the beginning of the parcel, so the position is rewound after
        // writing.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // The copy's extras include an EmailAccount, so they need a class loader that can find
        // that class when they are read.
        copy.setExtrasClassLoader(EmailAccount.class.getClassLoader());
        parcel.recycle();
        return copy;
    }

    /**
     * The server password is changed after the account is stored, so the first folder fetch fails.
     * Fixing the password in settings must then reach the folders, the message list and the
     * message view.
     */
    @Test
    public void anAccountEditedInSettingsIsUsedByFoldersListAndMessage() throws Exception {
        deliver("Hello", "body", "text/plain", 1700000000000L);
        account("imap", "3143");
        alice.setPassword("changed");
        EmailFoldersActivity imap = Robolectric.buildActivity(EmailFoldersActivity.class).setup().get();
        // The failed first fetch shows one toast.
        Device.waitFor(() -> ShadowToast.shownToastCount() > 0);

        imap.findViewById(R.id.settings).performClick();
        Intent toSettings = shadowOf(imap).getNextStartedActivity();
        AddEmailAccountActivity settings = Robolectric.buildActivity(AddEmailAccountActivity.class,
                parcelled(toSettings)).setup().get();
        ((EditText) settings.findViewById(R.id.password_et)).setText("changed");
        settings.findViewById(R.id.finish).performClick();
        Device.waitFor(settings::isFinishing);
        // Both the intent into settings and its result go through parcelled, so the edited account
        // reaches the folders only as a serialised copy.
        shadowOf(imap).receiveResult(toSettings, Activity.RESULT_OK, parcelled(shadowOf(settings).getResultIntent()));
        ListView list = folders(imap);
        assertEquals("INBOX", folderName(list, 0));

        list.performItemClick(null, 0, 0);
        EmailListActivity messages = Robolectric.buildActivity(EmailListActivity.class,
                parcelled(shadowOf(imap).getNextStartedActivity())).setup().get();
        loaded(messages);
        ListView rows = messages.findViewById(R.id.email_list);
        assertEquals("Hello", subject(rows, 0));
        rows.performItemClick(null, 0, 0);
        ViewEmailActivity message = Robolectric.buildActivity(ViewEmailActivity.class,
                parcelled(shadowOf(messages).getNextStartedActivity())).setup().get();
        Device.waitFor(() -> message.mGetEmailTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertTrue(shown(message).contains("Subject:Hello"));
    }

    /**
     * Waits until the background fetch of the current page has finished, not only started.
     */
    static void loaded(EmailListActivity activity) {
        Device.waitFor(() -> activity.mGetEmailsTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    static String subject(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.subject)).getText().toString();
    }

    /**
     * 25 messages, one day apart, so the newest is number 25, which has an empty subject. At ten
     * to a page this gives three pages: 10, 10 and 5.
     */
    @Test
    public void theListPagesTenMessagesNewestFirst() throws Exception {
        for (int i = 1; i <= 25; i++) {
            deliver(i == 25 ? "" : "Message " + i, "body " + i, "text/plain", 1700000000000L + i * 86400000L);
        }
        account("imap", "3143");
        Intent intent = new Intent().putExtra(EmailListActivity.EXTRA_EMAIL_FOLDER, "INBOX");
        EmailListActivity activity = Robolectric.buildActivity(EmailListActivity.class, intent).setup().get();
        loaded(activity);
        ListView list = activity.findViewById(R.id.email_list);
        TextView indicator = activity.findViewById(R.id.page_indicator);
        assertEquals("1/3", indicator.getText().toString());
        assertEquals(10, list.getAdapter().getCount());
        // Newest first, so row 0 is message 25, and its empty subject is shown as "(No subject)".
        assertEquals("(No subject)", subject(list, 0));
        assertEquals("Message 24", subject(list, 1));
        View first = list.getAdapter().getView(1, null, list);
        assertEquals("bob@localhost", ((TextView) first.findViewById(R.id.address)).getText().toString());
        // Only the form of the date is checked, four digits, two and two, so the test does not
        // depend on the time zone.
        assertTrue(((TextView) first.findViewById(R.id.date)).getText().toString().matches("\\d{4}-\\d{2}-\\d{2}"));

        // On page 1, front_page does not fetch anything; it only shows the toast.
        activity.findViewById(R.id.front_page).performClick();
        assertEquals("Already the first page.", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.next_page).performClick();
        loaded(activity);
        activity.findViewById(R.id.next_page).performClick();
        loaded(activity);
        assertEquals("3/3", indicator.getText().toString());
        // The last page holds the 5 oldest messages, 5 down to 1, so message 1 is in row 4.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Message 1", subject(list, 4));
        activity.findViewById(R.id.next_page).performClick();
        assertEquals("Already the last page.", ShadowToast.getTextOfLatestToast());
        // From 3/3, front_page goes back a single page, to 2/3.
        activity.findViewById(R.id.front_page).performClick();
        loaded(activity);
        assertEquals("2/3", indicator.getText().toString());
        // Refresh reloads from the first page, whatever page is shown.
        activity.findViewById(R.id.refresh).performClick();
        loaded(activity);
        assertEquals("1/3", indicator.getText().toString());

        mail.getManagers().getImapHostManager().createMailbox(alice, "Empty");
        intent = new Intent().putExtra(EmailListActivity.EXTRA_EMAIL_FOLDER, "Empty");
        EmailListActivity empty = Robolectric.buildActivity(EmailListActivity.class, intent).setup().get();
        loaded(empty);
        // A folder with no messages shows the blank view.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.email_list_blank).getVisibility());
    }

    /**
     * Message numbers count from 1 in the order the messages were delivered, so view(1) is the
     * first message passed to deliver.
     */
    static ViewEmailActivity view(int number) {
        Intent intent = new Intent().putExtra(ViewEmailActivity.EXTRA_EMAIL_NUMBER, number)
                .putExtra(ViewEmailActivity.EXTRA_EMAIL_FOLDER, "INBOX");
        ViewEmailActivity activity = Robolectric.buildActivity(ViewEmailActivity.class, intent).setup().get();
        Device.waitFor(() -> activity.mGetEmailTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        return activity;
    }

    @Test
    public void aMessageThatCannotBeReadShowsTheFailureAndOffersARefresh() {
        account("imap", "3143");
        Intent intent = new Intent().putExtra(ViewEmailActivity.EXTRA_EMAIL_NUMBER, 1)
                .putExtra(ViewEmailActivity.EXTRA_EMAIL_FOLDER, "Missing");
        ViewEmailActivity activity = Robolectric.buildActivity(ViewEmailActivity.class, intent).setup().get();
        Device.waitFor(() -> activity.mGetEmailTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.load_fail_area).getVisibility());
        TextView button = activity.findViewById(R.id.print);
        // After a failure the print button stays enabled but is relabelled Refresh.
        assertTrue(button.isEnabled());
        assertEquals("Refresh", button.getText().toString());
        assertEquals("Failed to get the mail content.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reading a message from INBOX and then counting Archive must leave INBOX closed. The POP3
     * reader is given Archive but still returns the INBOX message.
     */
    @Test
    public void aReadClosesTheFolderReadBeforeAndPop3ReadsItsInboxInAnyCase() throws Exception {
        deliver("Hello", "body", "text/plain", 1700000000000L);
        mail.getManagers().getImapHostManager().createMailbox(alice, "Archive");
        MailReceiver imap = new MailReceiver(account("imap", "3143"));
        // The first message is read while INBOX is open.
        javax.mail.Message first = imap.receiveMessage("INBOX", 1);
        assertEquals(0, imap.getMessagesCount("Archive"));
        // The count on Archive opened another folder, and the message's own folder is closed by
        // then.
        assertFalse(first.getFolder().isOpen());
        imap.close();

        // This constructor takes the address and password directly, and the server is set
        // afterwards through setServer.
        MailReceiver pop = new MailReceiver(READER, Device.PASSWORD);
        pop.setServer("localhost", "POP3", "3110", MailReceiver.NONE);
        assertEquals("Hello", pop.receiveMessage("Archive", 1).getSubject());
        pop.close();
    }

    static String shown(ViewEmailActivity activity) {
        DeviceWebView engine = Shadow.extract(activity.findViewById(R.id.mail_content));
        // The text last passed to loadDataWithBaseURL, which is what the message view displays.
        return engine.getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void aMessageIsShownPreviewedAsPagesAndPrinted() throws Exception {
        // One plain message, one HTML message and one multipart/alternative message with both
        // forms, delivered in that order as numbers 1, 2 and 3.
        deliver("Plain", "line one\nline two", "text/plain", 1700000000000L);
        deliver("Html", "<p>Hello <b>there</b></p>", "text/html", 1700000100000L);
        MimeMultipart alternative = new MimeMultipart("alternative");
        MimeBodyPart plain = new MimeBodyPart();
        plain.setText("plain version");
        MimeBodyPart html = new MimeBodyPart();
        html.setContent("<i>html version</i>", "text/html");
        alternative.addBodyPart(plain);
        alternative.addBodyPart(html);
        deliver("Both", alternative, null, 1700000200000L);
        account("imap", "3143");
        PrinterSettingsTest.addPrinter(Device.USER, "localhost");

        String text = shown(view(1));
        // In plain text, each header becomes "Name:value<br>" and newlines in the body become
        // <br>.
        assertTrue(text, text.contains("From:bob@localhost<br>") && text.contains("To:" + READER));
        assertTrue(text, text.contains("Subject:Plain<br>") && text.contains("line one<br>line two"));
        String page = shown(view(2));
        assertTrue(page.contains("<p>Hello <b>there</b></p>"));
        // HTML bodies are preceded by a Content-Security-Policy meta tag that blocks scripts.
        assertTrue(page, page.startsWith("<meta http-equiv=\"Content-Security-Policy\" content=\"script-src 'none'\">"));
        String both = shown(view(3));
        // For the alternative message only the HTML part is shown.
        assertTrue(both, both.contains("<i>html version</i>") && !both.contains("plain version"));

        ViewEmailActivity activity = view(3);
        WebView content = activity.findViewById(R.id.mail_content);
        DeviceWebView engine = Shadow.extract(content);
        // Finishing the page load first, and then reporting a content width of 800 through the
        // HTMLOUT interface, supplies the measurements that printing needs.
        engine.getWebViewClient().onPageFinished(content, "");
        Object htmlout = engine.getJavascriptInterface("HTMLOUT");
        Method width = htmlout.getClass().getMethod("getContentWidth", String.class);
        // setAccessible is needed because the interface object's class may not be accessible from
        // the test's package.
        width.setAccessible(true);
        width.invoke(htmlout, "800");
        // Sets on the shadow the content height the print step reads.
        engine.contentHeight = 1500;
        activity.findViewById(R.id.print).performClick();
        // Running the main looper two seconds ahead lets delayed work run before the preview is
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent toPreview = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebPreviewActivity.START_MODE_EMAIL, toPreview.getIntExtra(WebPreviewActivity.EXTRA_START_MODE, 0));
        File folder = new File(toPreview.getStringExtra(WebPreviewActivity.EXTRA_WEB_FOLDER));
        assertEquals("emails", folder.getParentFile().getName());
        // The page files are saved in a folder under "emails"; this content comes out as two
        // files.
        assertEquals(2, folder.list().length);

        WebPreviewActivity preview = Robolectric.buildActivity(WebPreviewActivity.class, toPreview).setup().get();
        assertEquals("Mail preview", ((TextView) preview.findViewById(R.id.title)).getText().toString());
        preview.findViewById(R.id.print).performClick();
        Intent toPrint = shadowOf(preview).getNextStartedActivity();
        // The intent to the print step carries start mode 207.
        assertEquals(207, toPrint.getIntExtra("start.mode", 0));
        PrintPreviewActivity print = PicturePrintTest.preview(toPrint).get();
        print.findViewById(R.id.printer_print).performClick();
        // The three messages passed to deliver count as received, so a fourth means the printed
        // mail has arrived.
        assertTrue(mail.waitForIncomingEmail(20000, 4));
        MimeMessage sent = null;
        // The last message whose subject contains "[PrintHelper]" is kept.
        for (MimeMessage m : mail.getReceivedMessages()) {
            if (m.getSubject().contains("[PrintHelper]")) {
                sent = m;
            }
        }
        // The sent mail is multipart with three parts.
        assertEquals(3, ((jakarta.mail.Multipart) sent.getContent()).getCount());
    }
}
