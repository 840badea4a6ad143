/*
 * Holds the settings of one incoming mail account and carries them between components as a
 * Parcelable. Protocol and security are each kept twice: as an index into PROTOCOLS or
 * SECURITYTYPES, and as the matching MailReceiver constant. The two index setters are the only
 * code that keeps each pair in step. Two accounts are equal when their email addresses are, so
 * hash-based collections treat accounts as unique by address.
 */
package com.velralio.konan.util.email;

import android.os.Parcel;
import android.os.Parcelable;

import com.velralio.konan.R;

public class EmailAccount implements Parcelable
{
    String emailAddress;

    String username;

    String password;

    String protocol;

    String security;

    String serverAddress;

    String serverPort;

    /**
     * Index constants are positions in the arrays that follow, which hold label string resource
     * ids; PROTOCOLS[POP3_INDEX] is R.string.pop3.
     */
    public static int IMAP_INDEX = 0;

    public static int POP3_INDEX = 1;

    public static int[] PROTOCOLS = {R.string.imap, R.string.pop3};

    public static int NONE_INDEX = 0;

    public static int SSL_INDEX = 1;

    public static int TLS_INDEX = 2;

    public static int[] SECURITYTYPES = {R.string.none, R.string.ssl, R.string.tls};

    /**
     * Both default to 0, meaning IMAP and no security, but protocol and security stay null until
     * the setters run.
     */
    int selectedProtocolIndex;

    int selectedSecurityTypeIndex;

    /**
     * The usual ports for each protocol with and without SSL; nothing in this class copies them
     * into serverPort.
     */
    public static String DEFAULT_POP3_SSL_PORT = "995";

    public static String DEFAULT_POP3_PORT = "110";

    public static String DEFAULT_IMAP_SSL_PORT = "993";

    public static String DEFAULT_IMAP_PORT = "143";

    public EmailAccount()
    {

    }

    public String getEmailAddress()
    {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress)
    {
        this.emailAddress = emailAddress;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public int getSelectedProtocolIndex()
    {
        return selectedProtocolIndex;
    }

    public void setSelectedProtocolIndex(int selectedProtocolIndex)
    {
        // An index outside PROTOCOLS, such as -1 or 2, is ignored and leaves both the index and
        // protocol unchanged.
        if(selectedProtocolIndex < 0 || selectedProtocolIndex >= PROTOCOLS.length)
        {
            return;
        }

        this.selectedProtocolIndex = selectedProtocolIndex;

        // Any valid index other than POP3_INDEX means IMAP, so index 0 sets MailReceiver.IMAP.
        if(selectedProtocolIndex == POP3_INDEX)
        {
            this.protocol = MailReceiver.POP3;
        }
        else
        {
            this.protocol = MailReceiver.IMAP;
        }
    }

    public String getSecurity()
    {
        return security;
    }

    public int getSelectedSecurityTypeIndex()
    {
        return selectedSecurityTypeIndex;
    }

    public void setSelectedSecurityTypeIndex(int selectedSecurityTypeIndex)
    {
        // The valid range is 0 to 2; any other value changes nothing.
        if(selectedSecurityTypeIndex < 0 || selectedSecurityTypeIndex >= SECURITYTYPES.length)
        {
            return;
        }

        this.selectedSecurityTypeIndex = selectedSecurityTypeIndex;

        // Index 1 gives SSL, 2 gives TLS and 0 gives NONE.
        if(selectedSecurityTypeIndex == SSL_INDEX)
        {
            this.security = MailReceiver.SSL;
        }
        else if(selectedSecurityTypeIndex == TLS_INDEX)
        {
            this.security = MailReceiver.TLS;
        }
        else
        {
            this.security = MailReceiver.NONE;
        }
    }

    public String getServerAddress()
    {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress)
    {
        this.serverAddress = serverAddress;
    }

    public String getServerPort()
    {
        return serverPort;
    }

    public void setServerPort(String serverPort)
    {
        this.serverPort = serverPort;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality rests only on emailAddress, which must be set before accounts are compared.
        // hashCode uses the same field, so equal accounts hash alike.
        EmailAccount account = (EmailAccount) o;
        return this.emailAddress.equals(account.emailAddress);
    }

    @Override
    public int hashCode()
    {
        return this.emailAddress.hashCode();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(emailAddress);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeString(protocol);
        dest.writeString(security);
        dest.writeString(serverAddress);
        dest.writeString(serverPort);
        // The two indices follow the seven strings, and the Parcel constructor reads them back in
        // this same order.
        dest.writeInt(selectedProtocolIndex);
        dest.writeInt(selectedSecurityTypeIndex);
    }

    public static final Parcelable.Creator<EmailAccount> CREATOR = new Parcelable.Creator<EmailAccount>()
    {
        @Override
        public EmailAccount createFromParcel(Parcel in)
        {
            return new EmailAccount(in);
        }

        @Override
        public EmailAccount[] newArray(int size)
        {
            return new EmailAccount[size];
        }

    };

    private EmailAccount(Parcel in)
    {
        this.emailAddress = in.readString();
        this.username = in.readString();
        this.password = in.readString();
        this.protocol = in.readString();
        this.security = in.readString();
        this.serverAddress = in.readString();
        this.serverPort = in.readString();
        this.selectedProtocolIndex = in.readInt();
        this.selectedSecurityTypeIndex = in.readInt();
    }

}
