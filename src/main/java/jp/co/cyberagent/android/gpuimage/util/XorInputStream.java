/*
 * Wraps an InputStream and XORs each byte with a repeating key, picking the key byte by stream
 * position modulo key length. Applying the same transform twice restores the data, so it serves
 * for both encoding and decoding. position counts bytes consumed from the source: reads and skips
 * advance it, and mark and reset save and restore it so decoding stays aligned. The built-in key
 * is used unless the constructor or setKey supplies another.
 */
package jp.co.cyberagent.android.gpuimage.util;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

public class XorInputStream extends InputStream{
    /**
     * Count of bytes consumed so far; it selects which key byte applies.
     */
    int position=0;
    private InputStream source;
    private byte[] key = "389h*^&jd7jgdne".getBytes();
    private int keyLength = key.length;

    private int markPosition=0;

    public XorInputStream(InputStream is, String key){
        if(is==null)
            throw new NullPointerException("file == null");
        this.source =is;
        // A null or empty key leaves the built-in key in place.
        if(!TextUtils.isEmpty(key)){
            setKey(key);
        }
    }

    public void setKey(String key){
        this.key =key.getBytes();
        this.keyLength = key.length();
    }

    @Override
    public int read() throws IOException {
        int val=source.read();
        int xored=-1;
        if(-1 != val){
            position++;
            // At end of stream this returns -1 without advancing position.
            xored= this.xorByte(val, position);
        }
        return xored;
    }

    @Override
    public int read(byte[] buff, int off, int len) throws IOException {
        int length=source.read(buff, off, len);
        if(length>0){
            // Only the bytes actually read are XORed, at consecutive positions starting from the
            // current one. For example, 3 bytes read at position 0 use key bytes 0, 1 and 2 and
            // leave position at 3.
            this.xorBytes(buff, off, length, position);
            position+=length;
        }
        return length;
    }

    @Override
    public int read(byte[] buff) throws IOException {
        int length=source.read(buff);
        if(length>0){
            this.xorBytes(buff, 0, length, position);
            position+=length;
        }
        return length;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        long length=source.skip(byteCount);
        // Advances by the count actually skipped, which may be less than requested, so later bytes
        // keep the right key offset.
        position+=length;
        return length;
    }

    @Override
    public synchronized void reset() throws IOException {
        source.reset();
        // Restores the position saved by mark, so bytes read again after reset are XORed with the
        // same key bytes as the first time.
        position=markPosition;
    }

    @Override
    public boolean markSupported() {
        return source.markSupported();
    }

    @Override
    public void mark(int readlimit) {
        source.mark(readlimit);
        markPosition=position;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    private int xorByte(int val, int pos){
        return this.key[pos%keyLength]^ val;
    }

    private void xorBytes(byte[] buff, int off, int len, int pos){
        int i=off;
        int p=pos;
        while(i<off+len){
            // buff[i] arrives sign-extended, and the cast back to byte keeps only the low 8 bits,
            // so the sign extension does not affect the stored result.
            buff[i]=(byte)xorByte(buff[i], p);
            i++;
            p++;
        }
    }
}
