/*
 * Holds scanned data as a byte array and as a string. setBytes, addSuffixBytes, addPrefixBytes and
 * replace change only the bytes, and setString changes only the string. addSuffixString and
 * addPrefixString rebuild the bytes from the updated string. asString, match, indexOf and length
 * read the bytes, while getString returns the stored string.
 */
package rs.cc.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Barcode {

    private byte[] _bval;
    private String _sval;

    public Barcode(String str)
    {
        _sval = str;
        // Both conversions use the platform default charset.
        _bval = _sval.getBytes();
    }
    public Barcode(byte[] buffer)
    {
        _bval = buffer;
        _sval = new String(_bval);
    }

    public String asString() { return new String(_bval); }
    /**
     * Uses find, so a match anywhere in the text counts. An invalid pattern returns false.
     */
    public boolean match(String regex) {
        try {
            Pattern ptrn = Pattern.compile(regex);
            Matcher m = ptrn.matcher(asString());
            return m.find();
        } catch (Exception ignored) {}
        return false;
    }
    public boolean isEmpty()
    {
        return _bval.length == 0;
    }
    public Barcode setBytes(byte[] value) { _bval =value != null ? value : new byte[0]; return this; }
    public Barcode setString(String value) { _sval = value; return this; }
    public Barcode setBytes(String value) { _bval = value != null ? value.getBytes() : new byte[0]; return this; }
    public boolean contains(byte[] seq)
    {
        return indexOf(seq) != -1;
    }
    /**
     * Scans left to right for the first exact run. For example, bytes "ABCB" and seq "CB" stop at
     * i=2. A null, empty or too-long seq gives -1.
     */
    public int indexOf(byte[] seq) {
        if (seq == null || seq.length == 0) return -1;
        if (seq.length > _bval.length) return -1;
        for(int i=0;i<=_bval.length-seq.length;i++)
        {
            int j=0;
            while(j<seq.length && _bval[i+j] == seq[j])
                j++;
            if (j==seq.length) return i;
        }
        return -1;
    }
    public byte[] getBytes()
    {
        return _bval;
    }
    public String getString()
    {
        return _sval;
    }
    public Barcode addSuffixString(String suffix)
    {
        _sval+=suffix;
        _bval=_sval.getBytes();
        return this;
    }
    public Barcode addSuffixBytes(byte[] suffix)
    {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(_bval);
            out.write(suffix);

            _bval = out.toByteArray();
            out.close();
        } catch (IOException ignored) { }
        return this;
    }
    public Barcode addPrefixString(String prefix)
    {
        _sval=prefix+_sval;
        _bval=_sval.getBytes();
        return this;
    }
    public Barcode addPrefixBytes(byte[] prefix)
    {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(prefix);
            out.write(_bval);

            _bval = out.toByteArray();
            out.close();
        } catch (IOException ignored) { }
        return this;
    }

    public Barcode clear() {
        _bval = new byte[0];
        _sval = "";
        return this;
    }
    /**
     * Replaces only the first occurrence, and a null replacement deletes it. For example "A-B-C"
     * with "-" to "+" gives "A+B-C".
     */
    public boolean replace(String search, String replacement) {

        if (search == null) return false;
        byte[] searchBytes = search.getBytes();
        int idx = indexOf(searchBytes);
        if (idx == -1) return false;

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(_bval, 0,idx);

            if (replacement != null)
                out.write(replacement.getBytes());
            // Copies the tail after the match. For "A-B-C" with idx 1 that is 5-1-1=3 bytes,
            // "B-C".
            out.write(_bval, idx+searchBytes.length,_bval.length - searchBytes.length - idx);

            _bval = out.toByteArray();
        } catch (IOException ignored) { return false; }
        return true;
    }

    public int length() {
        return _bval.length;
    }
}
