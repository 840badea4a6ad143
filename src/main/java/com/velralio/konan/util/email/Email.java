/*
 * Holds a mail message reduced to display strings, so it can be passed between Android components
 * as a Parcelable. The public constructor reads the sender, the first To recipient, the received
 * and sent dates and the subject from a javax.mail Message. It fetches the body through EmailUtil
 * only when asked, and fields left unset stay null. writeToParcel and the private Parcel
 * constructor must write and read the same seven values in the same order; otherwise every value
 * after the first mismatch lands in the wrong field. Static helpers read the same values straight
 * from a Message without building an object.
 */
package com.velralio.konan.util.email;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

public class Email implements Parcelable
{
    /**
     * Dates keep only year, month and day. They are formatted in the device's default time zone,
     * so the time of day is lost.
     */
    private static final String dateFormat = "yyyy-MM-dd";
    

    private static final String TAG = "KONAN";

    /**
     * Package-private and set only by the constructors; emailNumber is the only field with a
     * setter.
     */
    String from = null;

    String to = null;

    String receiveDate = null;

    String sendDate = null;

    String subject = null;

    String textContent = null;

    public Email (Message message, boolean contentInclude) throws MessagingException, IOException
    {
        // A null message leaves every field null rather than throwing.
        if(message != null)
        {
            Address[] froms = message.getFrom();
            if(froms != null && froms.length > 0)
            {
                this.from = froms[0].toString();
                // decodeText turns RFC 2047 encoded words, such as a non-ASCII display name, into
                // plain text; only the first sender is kept.
                this.from = MimeUtility.decodeText(this.from);
            }

            Address[] tos = message.getRecipients(Message.RecipientType.TO);
            if(tos != null && tos.length > 0)
            {
                this.to = tos[0].toString();

                this.to = MimeUtility.decodeText(this.to);
            }

            Date recvDt = message.getReceivedDate();
            if(recvDt != null)
            {
                SimpleDateFormat format = new SimpleDateFormat(dateFormat);
                this.receiveDate = format.format(recvDt);
            }

            Date sendDt = message.getSentDate();
            if(sendDt != null)
            {
                SimpleDateFormat format = new SimpleDateFormat(dateFormat);
                this.sendDate = format.format(sendDt);
            }

            this.subject = message.getSubject();
            
            // Passing false leaves textContent null and skips parsing the message body.
            if(contentInclude)
            {
                this.textContent = getMailContent(message);
            }
        }
    }

    public String getFrom()
    {
        return this.from;
    }

    public String getTo()
    {
        return this.to;
    }

    public String getReceiveDate()
    {
        return this.receiveDate;
    }

    public String getSendDate()
    {
        return this.sendDate;
    }

    public String getSubject()
    {
        return this.subject;
    }

    public String getTextContent()
    {
        return this.textContent;
    }

    /**
     * The received date is preferred over the sent date; the result is null only when the message
     * carried neither.
     */
    public String getDate()
    {
        if(this.receiveDate != null)
        {
            return this.receiveDate;
        }
        else if(this.sendDate != null)
        {
            return this.sendDate;
        }

        return null;
    }

    /**
     * Not read from the Message; callers set it, and it is carried through parceling.
     */
    int emailNumber = 0;

    public void setEmailNumber(int num)
    {
        this.emailNumber = num;
    }

    public int getEmailNumber()
    {
        return this.emailNumber;
    }
    
    /**
     * Returns from if it is non-empty and does not contain selfAddr, otherwise to under the same
     * test, otherwise selfAddr itself. Matching is by substring, so a display-name form that
     * includes selfAddr still counts as self. selfAddr must be non-null whenever from or to is
     * non-empty, because contains rejects null.
     */
    public String getOppositeAddress(String selfAddr)
    {
        String addr = selfAddr;
        
        if(this.from != null && !this.from.equals("") && !this.from.contains(selfAddr))
        {
            return this.from;
        }
        
        if(this.to != null && !this.to.equals("") && !this.to.contains(selfAddr))
        {
            return this.to;
        }
        
        return addr;
    }
    
    /**
     * A subject containing MailSender.SUBJECT anywhere marks the mail; a null subject never
     * matches.
     */
    public boolean isPrintAssistantMail()
    {
        if(this.subject != null && this.subject.contains(MailSender.SUBJECT))
        {
            return true;
        }
        
        return false;
    }
    
    public static String getMailContent(Message message) throws MessagingException, IOException
    {
        return EmailUtil.parseMessageContent(message);
    }

    /**
     * Unlike the constructor, this returns the raw first address without MIME decoding it.
     */
    public static String getFrom(Message message) throws MessagingException
    {
        String from = null;

        Address[] froms = message.getFrom();
        if(froms != null && froms.length > 0)
        {
            from = froms[0].toString();
        }

        return from;
    }

    public static String getReceiveDate(Message message) throws MessagingException
    {
        String recvDate = null;

        Date recvDt = message.getReceivedDate();
        if(recvDt != null)
        {
            SimpleDateFormat format = new SimpleDateFormat(dateFormat);
            recvDate = format.format(recvDt);
        }

        return recvDate;
    }

    public static String getSendDate(Message message) throws MessagingException
    {
        String sendDate = null;

        Date sendDt = message.getSentDate();
        if(sendDt != null)
        {
            SimpleDateFormat format = new SimpleDateFormat(dateFormat);
            sendDate = format.format(sendDt);
        }

        return sendDate;
    }

    public static String getSubject(Message message) throws MessagingException
    {
        return message.getSubject();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.from);
        dest.writeString(this.to);
        dest.writeString(this.receiveDate);
        dest.writeString(this.sendDate);
        dest.writeString(this.subject);
        dest.writeString(this.textContent);
        // emailNumber is written last, and Email(Parcel) must read it last to match.
        dest.writeInt(this.emailNumber);
    }

    public static final Parcelable.Creator<Email> CREATOR = new Parcelable.Creator<Email>()
    {
        @Override
        public Email createFromParcel(Parcel in)
        {
            return new Email(in);
        }

        @Override
        public Email[] newArray(int size)
        {
            return new Email[size];
        }
    };

    private Email(Parcel in)
    {
        this.from = in.readString();
        this.to = in.readString();
        this.receiveDate = in.readString();
        this.sendDate = in.readString();
        this.subject = in.readString();
        this.textContent = in.readString();
        this.emailNumber = in.readInt();
    }
}
