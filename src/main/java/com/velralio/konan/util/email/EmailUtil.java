/*
 * Flattens a javax.mail message body into one string by walking its MIME tree. parseMessageContent
 * empties two static buffers, then collects one map per text leaf, holding its content type and
 * text, into contents through the recursive parseBodypart. It then joins the collected texts with
 * newlines. Plain text has its line breaks turned into <br> tags while HTML is kept as it is, so
 * the result reads as HTML. For multipart/alternative only the HTML part is taken, or the first
 * part when there is none.
 */
package com.velralio.konan.util.email;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;

public class EmailUtil
{
    public static final String MAP_KEY_TYPE = "type";
    
    public static final String MAP_KEY_TEXT = "text";
    
    public static final String TYPE_IMAGE = "image/*";
    
    public static final String TYPE_TEXT = "text/*";
    
    public static final String TYPE_TEXT_PLAIN = "text/plain";
    
    public static final String TYPE_TEXT_HTML = "text/html";
    
    public static final String TYPE_MULTI = "multipart/*";
    
    public static final String TYPE_MULTI_ALTERNATIVE = "multipart/alternative";
    
    private static final String BR_TAG = "<br>";
    
    public static final String STAR = "*";
    
    /**
     * Shared by every call; each parseMessageContent call clears what the previous one left.
     */
    static StringBuffer contentBuff = new StringBuffer();
    
    static List<HashMap<String, Object>> contents = new ArrayList<HashMap<String, Object>>();
    
    public static String parseMessageContent(Message message) throws MessagingException, IOException
    {
        cleanBuff();
        if(message != null)
        {
            // Multipart is tested before text; any other top-level type, such as an image, adds
            // nothing and gives an empty string.
            if(message.isMimeType(TYPE_MULTI))
            {
                Multipart multipart = (Multipart) message.getContent();
                int count = multipart.getCount();
                
                if(message.isMimeType(TYPE_MULTI_ALTERNATIVE))
                {
                    // Prefer the HTML alternative, otherwise fall back to the first part
                    boolean htmlFind = false;
                    BodyPart subPart = null;
                    for(int i = 0; i < count; i++)
                    {
                        subPart = multipart.getBodyPart(i);
                        
                        // Uses contains rather than equals because a content type usually carries
                        // parameters, such as "; charset=UTF-8".
                        if(subPart.getContentType().contains(TYPE_TEXT_HTML))
                        {
                            parseBodypart(subPart, contents);
                            htmlFind = true;
                            break;
                        }
                    }
                    
                    if(!htmlFind)
                    {
                        // Reached only when no part is HTML; in a text/plain plus text/html pair
                        // the HTML part wins whatever its position.
                        subPart = multipart.getBodyPart(0);
                        parseBodypart(subPart, contents);
                    }
                }
                else
                {
                    // Other multiparts keep every part in order; non-text leaves such as
                    // attachments add nothing inside parseBodypart.
                    for(int i = 0; i < count; i++)
                    {
                        BodyPart subPart = multipart.getBodyPart(i);
                        parseBodypart(subPart, contents);
                    }
                }
            }
            else if(message.isMimeType(TYPE_TEXT))
            {
                String text = (String) message.getContent();
                
                // Only non-HTML text is converted, so a text/plain body "a\nb" becomes "a<br>b".
                if(!message.isMimeType(TYPE_TEXT_HTML))
                {
                    text = processMailContent(text);
                }
                
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put(MAP_KEY_TYPE, message.getContentType());
                map.put(MAP_KEY_TEXT, text);
                contents.add(map);
            }
            
            // Each collected text is followed by a newline, so parts "x" and "y" yield "x\ny\n".
            for(int i = 0; i < contents.size(); i++)
            {
                String text = (String) contents.get(i).get(MAP_KEY_TEXT);
                contentBuff.append(text + "\n");
            }
            
            return contentBuff.toString();
        }
        
        return null;
    }
    
    /**
     * Appends to the list passed in, which parseMessageContent supplies as its static contents.
     * Nested alternatives are resolved the same way as at the top level.
     */
    public static void parseBodypart(BodyPart part, List<HashMap<String, Object>> contents)
            throws MessagingException, IOException
    {
        if(part.isMimeType(TYPE_MULTI))
        {
            Multipart multipart = (Multipart) part.getContent();
            int count = multipart.getCount();
            
            if(part.isMimeType(TYPE_MULTI_ALTERNATIVE))
            {
                BodyPart subPart = null;
                for(int i = 0; i < count; i++)
                {
                    subPart = multipart.getBodyPart(i);
                    if(subPart.getContentType().contains(TYPE_TEXT_HTML))
                    {
                        parseBodypart(subPart, contents);
                        // Returning here keeps the other alternatives from being added as well.
                        return;
                    }
                }
                
                subPart = multipart.getBodyPart(0);
                parseBodypart(subPart, contents);
                return;
            }
            
            for(int i = 0; i < count; i++)
            {
                BodyPart subPart = multipart.getBodyPart(i);
                parseBodypart(subPart, contents);
            }
        }
        else if(part.isMimeType(TYPE_TEXT))
        {
            String text = (String) part.getContent();
            
            if(!part.isMimeType(TYPE_TEXT_HTML))
            {
                text = processMailContent(text);
            }
            
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put(MAP_KEY_TYPE, part.getContentType());
            map.put(MAP_KEY_TEXT, text);
            contents.add(map);
        }
    }
    
    private static void cleanBuff()
    {
        if(contentBuff.length() > 0)
        {
            contentBuff.delete(0, contentBuff.length());
        }
        
        if(contents.size() > 0)
        {
            contents.clear();
        }
    }
    
    private static String processMailContent(String source)
    {   
        // A null source stays null instead of throwing. Only "\n" is replaced, so a "\r\n" pair
        // becomes "\r<br>".
        return (null!=source ? source.replace("\n", BR_TAG) : null);
    }
}
