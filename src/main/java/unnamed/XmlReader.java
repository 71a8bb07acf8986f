/*
 * Parses an XML byte stream incrementally through a character state machine whose states are
 * listed below. Each read call consumes one batch of input and feeds it character by character to
 * feed. Text between tags goes to the handler's onText, and finished tags go to onElement and
 * onEndElement; text and attribute values first pass through decodeEntities. read returns the
 * number of bytes consumed, or -1 at end of stream or on error, and stop suppresses the error
 * report.
 */
package unnamed;

public final class XmlReader {
    private int state;
    // 0: plain text
    // 1: after '<'
    // 2: reading tag name
    // 3: inside tag, waiting for attribute name, / or >
    // 4: reading attribute name
    // 5: after attribute name, waiting for =
    // 6: waiting for " or ' of the attribute value
    // 7: reading attribute value in double quotes
    // 8: reading attribute value in single quotes
    // 10: waiting for >

    private StringBuffer text = new StringBuffer();
    private StringBuffer tagName = new StringBuffer();
    private boolean closingTag = false;
    private boolean selfClosing = false;
    private StringBuffer attrName = new StringBuffer();
    private StringBuffer attrValue = new StringBuffer();
    private java.util.Vector attributes = new java.util.Vector();
	private JabberForm handler;
    /**
     * Set by stop; after that, an exception in read is not passed to handler.onError.
     */
    private boolean stopped;
    private java.io.InputStream input;

    public XmlReader(java.io.InputStream in, JabberForm inputHandler)
    {
        stopped = false;
        state = 0;
        input = in;
        handler = inputHandler;
    }

    public final void stop()
    {
        stopped = true;
    }

    /**
     * When bytes are available, reads at most 128 of them and feeds each one; otherwise it blocks
     * in a single-byte read. It returns the count fed, 0 when the batch read yields nothing, or -1
     * at end of stream or after any exception, which goes to handler.onError unless stop was
     * called.
     */
    public final int read()
    {
        int bytesRead = 0;
        byte[] buf = new byte[128];

        try {
            int bytesOk = input.available();
            if(bytesOk > 0) {
                if(bytesOk > buf.length) bytesOk = buf.length;
                int available = input.read(buf, 0, bytesOk);
                if(available <= 0)
                    return 0;
                for(int i = 0; i < available; ++i)
                    feed((char)buf[i]);
                bytesRead += available;
            }
            else {
                // Masking turns the end-of-stream value -1 into 255, which the next check treats
                // as the end.
                int gotByte = 255 & input.read();
                if(gotByte == 255)
                    return -1;
                feed((char)gotByte);
                ++bytesRead;
            }
            // Yields after each batch so other threads run between reads.
            Thread.yield();
        }
        catch(Throwable e) {
            if(!stopped) {
                handler.onError(e);
            }
            bytesRead = -1;
        }
        return bytesRead;
    }

    /**
     * Sends the collected text, if any, to onText after decoding and ignores exceptions from the
     * handler; the buffer is replaced in either case.
     */
    private void flushText()
    {
        if(text.length()>0) {
			try {
                handler.onText(decodeEntities(text.toString()));
            } catch(Throwable e) {}
        }
        text = new StringBuffer();
    }

    /**
     * Reports the finished tag with a lower-cased name: a self-closing tag gives a start and an
     * end event, a closing tag only the end, and any other tag only the start. <Br/> gives
     * onElement("br") then onEndElement("br"). The attributes Vector belongs to the reader and is
     * emptied at the next '<', so the handler must copy what it keeps.
     */
    private void endTag()
    {
        String tagStr = tagName.toString().toLowerCase();
        try
        {
            if(selfClosing) {
                handler.onElement(tagStr, attributes);
                handler.onEndElement(tagStr);
            }
            else if(closingTag) {
                handler.onEndElement(tagStr);
            }
            else {
                handler.onElement(tagStr, attributes);
            }
        } catch(Throwable e) {}
        state = 0;
    }

    /**
     * Names are kept as read; only the value goes through decodeEntities.
     */
    private void addAttribute()
    {
        attributes.addElement(new XmlAttribute(attrName.toString(), decodeEntities(attrValue.toString())));
    }

    /**
     * Advances the state machine by one character. For <a x='1'/> the state goes 0 to 1 on '<', 2
     * on 'a', 3 on the space, 4 on 'x', 6 on '=', and 8 on the quote. The closing quote stores x=1
     * and returns to 3, '/' goes to 10, and '>' calls endTag.
     */
    private void feed(char c)
    {
        switch(state) {
        case 0:
            if(c == '<') {
                state = 1;
                closingTag = false;
                selfClosing = false;
                tagName = new StringBuffer();
                attributes.removeAllElements();
                // Text before the tag is flushed only after the tag fields are reset.
                flushText();
            }
            else
                text.append(c);
            break;

        case 1:
            // A '/' right after '<' marks a closing tag, and '?' is skipped, so the name of <?xml
            // ...?> starts at the x; other non-letters are ignored here.
            if(c == '/' && !closingTag)
                closingTag = true;
            else if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                tagName.delete(0, tagName.length());
                tagName.append(c);
                state = 2;
            }
            else if(c == '?') {
                // ignore
            }
            break;

        case 2:
            // Tag names may contain letters, digits, ':', '_' and '-'; any other character, such
            // as a space, ends the name and starts attribute parsing.
            if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ':' || c=='_' || c=='-') {
                tagName.append(c);
            } else if(c == '/') {
                selfClosing = true;
                state = 10;
            } else if(c == '>') {
                endTag();
                state = 0;
            } else
                state = 3;
            break;

        // An attribute name starts with a letter, digit, ':' or '_'; other characters such as
        // spaces are skipped.
        case 3:
            if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == ':' || c=='_') {
                attrName = new StringBuffer();
                attrName.append(c);
                state = 4;
            } else if(c == '/') {
                selfClosing = true;
                state = 10;
            } else if(c == '>') {
                endTag();
                state = 0;
            }
            break;

        // '=' right after the name goes straight to the value; any other character moves to state
        // 5, which drops everything up to '='.
        case 4:
            if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ':' || c=='_' || c=='-') {
                 attrName.append(c);
            } else if(c == '=') {
                state = 6;
            } else {
                state = 5;
            }
            break;

        case 5:
            if(c == '=')
                state = 6;
            break;

        // Characters other than quotes, '/', '?' and '>' are skipped while waiting for the value.
        case 6:
            if(c == '"') {
                attrValue = new StringBuffer();
                state = 7;
            } else if(c == '\'') {
                attrValue = new StringBuffer();
                state = 8;
            } else if(c == '/') {
                selfClosing = false;
                state = 10;
            } else if(c == '?') { // close xml version
                state = 10;
            } else if(c == '>') {
                endTag();
                state = 0;
            }
                break;

        // A double-quoted value ends at the next '"' and may contain single quotes; state 8 works
        // the other way round.
        case 7:
            if(c=='"') {
                addAttribute();
                state = 3;
            }
            else
                attrValue.append(c);
            break;

        case 8:
            if(c == '\'') {
                addAttribute();
                state = 3;
            }
            else
                attrValue.append(c);
            break;

        // Everything before '>' is ignored, which also absorbs the trailing '?' of a declaration.
        case 10:
            if(c=='>') {
                endTag();
                state = 0;
            }
            break;
        }
    }

    /**
     * Decodes UTF-8 from byte-per-char input, then replaces the five predefined entities. Example:
     * C3 A9 gives (0x03 << 6) | 0x29 = 0xE9; four bytes give a surrogate pair. Any other entity
     * name, numeric forms included, becomes '?'.
     */
    private static String decodeEntities(String input)
    {
        StringBuffer output = new StringBuffer();
        StringBuffer entity = new StringBuffer();
        boolean parsingEntity = false;
        int unicodeValue = 0;
        int remainingBytes = 0;
        for(int i=0;i<input.length();++i) {
            // utf-8 decoding
            char character = input.charAt(i);
            char c = 0;

            // A continuation byte adds six bits, and the character is emitted once the count set
            // by the lead byte runs out: E2 82 AC gives 0x2, then (0x2 << 6) | 0x02 = 0x82, then
            // (0x82 << 6) | 0x2C = 0x20AC.
            if((character & 0xc0)==0x80) {
                unicodeValue <<= 6;
                unicodeValue |= (character & 0x3f);
                --remainingBytes;
                if(remainingBytes == 0) {
                    // Above 0xFFFF the character is a surrogate pair: the high half goes out now.
                    if(unicodeValue > 0xffff) {
                        // For 0x1F600, 0x1F600 - 0x10000 = 0xF600; the high half is 0xD800 | 0x3D
                        // = 0xD83D and the low half 0xDC00 | 0x200 = 0xDE00.
                        unicodeValue -= 0x10000;
                        output.append((char)(0xd800 | (unicodeValue >> 10)));
                        unicodeValue = 0xdc00 | (unicodeValue & 0x3ff);
                    }
                    c = (char)unicodeValue;
                }
            }
            else if((character & 0x80)==0)
                c = (char)character;
            else {
                // The lead byte sets how many continuation bytes follow and keeps its own payload
                // bits; 5- and 6-byte forms are also accepted.
                if((character & 0xe0)==0xc0) {
                    remainingBytes = 1;
                    unicodeValue = (character & 0x1f);
                } else if((character & 0xf0)==0xe0) {
                    remainingBytes = 2;
                    unicodeValue = (character & 0xf);
                } else if((character & 0xf8)==0xf0) {
                    remainingBytes = 3;
                    unicodeValue = (character & 0x7);
                } else if((character & 0xfc)==0xf8) {
                    remainingBytes = 4;
                    unicodeValue = (character & 0x3);
                } else {
                    remainingBytes = 5;
                    unicodeValue = (character & 0x1);
                }
            }

            // c stays 0 for lead and unfinished continuation bytes, so nothing is emitted for
            // them; a NUL character is dropped the same way.
            if(c!=0) {
                // '&' starts collecting an entity name up to ';'; if the input ends before a ';',
                // the collected characters never reach the output.
                if(c=='&')
                    parsingEntity = true;
                else if(c==';') {
                    parsingEntity = false;
                    if(entity.toString().equals("lt"))
                        output.append('<');
                    else if(entity.toString().equals("gt"))
                        output.append('>');
                    else if(entity.toString().equals("quot"))
                        output.append('"');
                    else if(entity.toString().equals("amp"))
                        output.append('&');
                    else if(entity.toString().equals("apos"))
                        output.append('\'');
                    else if(entity.length() > 0) // unknown entity becomes '?'
                        output.append('?');
                    else // plain ';' in text
                        output.append(';');
                    // Cleared after every ';' so the next entity starts empty.
                    entity.delete(0, entity.length());
                } else if(parsingEntity)
                    entity.append(c);
                else
                    output.append(c);
            }
        }
        return output.toString();
    }
}
