/*
 * Builds a PAP authenticate request, either from a username and password for sending or by parsing
 * raw bytes. The body is laid out as name length, name, password length, password, and toString
 * masks the password.
 */
package ie.evsavia.wapstack.ppp.auth;

import ie.evsavia.wapstack.util.ByteUtils;

import java.io.IOException;
import java.io.OutputStream;

public class PapRequestPacket extends PapPacket {
    private String name;
    private String passwd;

    public PapRequestPacket(byte[] data) {
        super(PAP_REQUEST_CODE);
        identifier = data[1] & 0xff;
        // The name length byte sits at offset 4 and is capped at the bytes after it.
        int nameLength = data.length > 4 ? Math.min(data[4] & 0xff, data.length - 5) : 0;
        name = nameLength > 0 ? ByteUtils.stringFromUtf8(ByteUtils.subarray(data, 4 + 1, nameLength)) : "";
        int passwdOffset = 4 + 2 + nameLength;
        // The password length byte lies at passwdOffset - 1, so the <= test keeps that read inside
        // the buffer. Example: [1,id,0,11,2,'a','b',3,'x','y','z'] gives name length 2,
        // passwdOffset 8 and password length min(3, 3) = 3.
        int passwdLength = passwdOffset <= data.length
                ? Math.min(data[5 + nameLength] & 0xff, data.length - passwdOffset) : 0;
        passwd = passwdLength > 0 ? ByteUtils.stringFromUtf8(ByteUtils.subarray(data, passwdOffset, passwdLength)) : "";
    }

    public PapRequestPacket(String name, String pass) {
        super(PAP_REQUEST_CODE);
        this.name = name;
        this.passwd = pass;
    }

    protected void writeData(OutputStream out) throws IOException {
        out.write(name.length());
        out.write(ByteUtils.getAsciiBytes(name));
        out.write(passwd.length());
        out.write(ByteUtils.getAsciiBytes(passwd));
    }

    protected int getDataLength() {
        return 2 + passwd.length() + name.length();
    }

    public String toString() {
        return super.toString() + " ::: PapRequestPacket{" +
                "name='" + name + '\'' +
                ", passwd='****'" +
                '}';
    }
}
