/*
 * Assembles a 13-byte control frame from mutable state: four channel bytes and flag1 under one XOR
 * checksum and tail, then two data bytes and flag2 under another. Channels 1, 2 and 4 get a
 * per-channel trim and a clamp range picked by setSpeed, so speed and trim must be set before the
 * channel values they should affect. Flag setters unpack a flag with getBooleanArray, change one
 * entry and repack it through setCmd1 (flag1) or setCmd (flag2), and packaging() copies the
 * current state into a fresh array.
 */
package com.fh.util;

public class Protocol1
{
    private final static int PKG_LEN = 13;
    private final static byte head = 0x66;
    /**
     * Channels and trims start at 0x80; the setters add trim - 128, so a default trim adds
     * nothing.
     */
    private byte channel1 = (byte) 0x80;
    private byte channel2 = (byte) 0x80;
    private byte channel3 = (byte) 0x80;
    private byte channel4 = (byte) 0x80;

    private byte flag1 = 0X00;
    private byte checkSum1 = 0X00;
    private final byte tail1 = (byte) 0x99;
    private byte data_h = 0x00;
    private byte data_l = 0x00;
    private byte flag2 = 0X00;
    private byte checkSum2 = 0X00;
    private final static byte tail = (byte) 0xA5;
    private final static String HEX = "0123456789ABCDEF";
    /**
     * Speed mode; it is 0 until setSpeed runs, which gives the narrowest clamp range, 90..166.
     */
    private int speed;
    private int trim1 = 0x80;
    private int trim2 = 0x80;
    private int trim4 = 0x80;

    /**
     * Byte 6 is the XOR of bytes 1 to 5 and byte 11 the XOR of bytes 8 to 10; with defaults, four
     * 0x80 channels and flag1 0 XOR to 0x00.
     */
    public byte[] packaging()
    {
        byte[] buf = new byte[PKG_LEN];
        buf[0] = head;
        buf[1] = channel1;
        buf[2] = channel2;
        buf[3] = channel3;
        buf[4] = channel4;
        buf[5] = flag1;
        checkSum1 = (byte) (0x00);
        checkSum1 = (byte) (buf[1] ^ buf[2] ^ buf[3] ^ buf[4] ^ buf[5]);
        buf[6] = (byte) (checkSum1 & 0xff);
        buf[7] = tail1;
        buf[8] = data_h;
        buf[9] = data_l;
        buf[10] = flag2;
        checkSum2 = (byte) (0x00);
        checkSum2 = (byte) (buf[8] ^ buf[9] ^ buf[10]);
        buf[11] = (byte) (checkSum2 & 0xff);
        buf[12] = tail;
        return buf;
    }

    /**
     * Two upper-case hex digits per byte with no separator: {0x66, (byte) 0xA5} gives "66A5".
     */
    public static String toHex(byte[] buf)
    {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++)
        {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    public int length()
    {
        return PKG_LEN;
    }

    /**
     * Replaces all of flag1; the eight-argument setCmd writes flag2 instead.
     */
    public void setCmd(byte bt)
    {
        this.flag1 = bt;
    }

    /**
     * Adds trim2 - 128 to bt, then clamps by speed: mode 2 to 0..255, mode 1 to 50..206, mode 0 to
     * 90..166, while other modes wrap unclamped. With trim2 144 and bt 200 the sum 216 stays 0xD8
     * in mode 2 but becomes 0xCE in mode 1 and 0xA6 in mode 0.
     */
    public void setChannel1(byte bt)
    {
            this.channel1 = (byte) ( trim2 - 128 + bt );
            if (speed == 2 && ( (bt & 0xff) + (trim2 - 128) ) > 255) this.channel1 = (byte)0xFF;
            if (speed == 2 && ( (bt & 0xff) + (trim2 - 128) ) < 0) this.channel1 = (byte)0x00;
        if (speed == 1) {
            if (( (bt & 0xff) + (trim2 - 128) ) > 128+78) this.channel1 = (byte) 0xCE;
            if (( (bt & 0xff) + (trim2 - 128) ) < 128-78) this.channel1 = (byte) 0x32;
        }
        if (speed == 0) {
            if (( (bt & 0xff) + (trim2 - 128) ) > 128+38) this.channel1 = (byte) 0xA6;
            if (( (bt & 0xff) + (trim2 - 128) ) < 128-38) this.channel1 = (byte) 0x5A;
        }
    }

    /**
     * As setChannel1, but trimmed by trim4, and mode 2 maps sums at or below 0 to 0x01 rather than
     * 0x00.
     */
    public void setChannel2(byte bt)
    {
        this.channel2 = (byte) ( trim4 - 128 + bt );
        if (speed == 2 && ( (bt & 0xff) + (trim4 - 128) ) > 255) this.channel2 = (byte)0xFF;
        if (speed == 2 && ( (bt & 0xff) + (trim4 - 128) ) <= 0) this.channel2 = (byte)0x01;
        if (speed == 1) {
            if (( (bt & 0xff) + (trim4 - 128) ) > 128+78) this.channel2 = (byte) 0xCE;
            if (( (bt & 0xff) + (trim4 - 128) ) < 128-78) this.channel2 = (byte) 0x32;
        }
        if (speed == 0) {
            if (( (bt & 0xff) + (trim4 - 128) ) > 128+38) this.channel2 = (byte) 0xA6;
            if (( (bt & 0xff) + (trim4 - 128) ) < 128-38) this.channel2 = (byte) 0x5A;
        }
    }

    /**
     * Stored as given, with no trim or clamp.
     */
    public void setChannel3(byte bt)
    {
        this.channel3 = bt;
    }

    /**
     * As setChannel1, trimmed by trim1.
     */
    public void setChannel4(byte bt)
    {
        this.channel4 = (byte) ( trim1 - 128 + bt );
        if (speed == 2 && ( (bt & 0xff) + (trim1 - 128) ) > 255) this.channel4 = (byte)0xFF;
        if (speed == 2 && ( (bt & 0xff) + (trim1 - 128) ) < 0) this.channel4 = (byte)0x00;
        if (speed == 1) {
            if (( (bt & 0xff) + (trim1 - 128) ) > 128+78) this.channel4 = (byte) 0xCE;
            if (( (bt & 0xff) + (trim1 - 128) ) < 128-78) this.channel4 = (byte) 0x32;
        }
        if (speed == 0) {
            if (( (bt & 0xff) + (trim1 - 128) ) > 128+38) this.channel4 = (byte) 0xA6;
            if (( (bt & 0xff) + (trim1 - 128) ) < 128-38) this.channel4 = (byte) 0x5A;
        }
    }

    /**
     * The low byte goes to data_h (frame byte 8) and the next byte to data_l (byte 9): 0x1234
     * gives 0x34 then 0x12.
     */
    public void setData(int i)
    {
        data_h = (byte) (i & 0xff);
        data_l = (byte) ( (i >> 8) & 0xff);
    }

    private static void appendHex(StringBuffer sb, byte b)
    {
        // The & 0x0f drops the sign bits the shift carries in for negative bytes.
        sb.append(HEX.charAt( (b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    /**
     * Overwrites all of flag1 with 0x04 (bit 2 only), losing bits set by the other flag1 setters.
     */
    public void setLock(boolean lock)
    {
        setCmd((byte) 0x04);
    }

    /**
     * Writes bit 1 of flag2, because array index i holds bit 7 - i.
     */
    public void setFollow(boolean follow)
    {
        if (follow)
        {
            byte ba[] = getBooleanArray(flag2);
            ba[6] = 1;
            setCmd(ba[0], ba[1], ba[2], ba[3], ba[4], ba[5], ba[6], ba[7]);
        }
        else
        {
            byte ba[] = getBooleanArray(flag2);
            ba[6] = 0;
            setCmd(ba[0], ba[1], ba[2], ba[3], ba[4], ba[5], ba[6], ba[7]);
        }

    }

    public void stop(boolean stop)
    {
        byte ba[] = getBooleanArray(flag1);
        ba[3] = (byte) (stop ? 1 : 0);
        setCmd1(ba[0], ba[1], ba[2], ba[3], ba[4], ba[5], ba[6], ba[7]);
    }

    public void setOneKeyFly(boolean oneKeyFly)
    {
        byte ba[] = getBooleanArray(flag1);
        ba[7] = 1;
        setCmd1(ba[0], ba[1], ba[2], ba[3], ba[4], ba[5], ba[6], ba[7]);
    }

    /**
     * Sets bit 0 of flag2, the only bit clearFlag2 clears.
     */
    public void rth()
    {
        byte ba[] = getBooleanArray(flag2);
        ba[7] = 1;
        setCmd(ba[0], ba[1], ba[2], ba[3], ba[4], ba[5], ba[6], ba[7]);
    }

    /**
     * Zeroes every flag1 bit except bit 4, the one stop(boolean) writes.
     */
    public void clearFlag1()
    {
        byte ba[] = getBooleanArray(flag1);
        ba[0] = 0;
        ba[1] = 0;
        ba[2] = 0;
        ba[4] = 0;
        ba[5] = 0;
        ba[6] = 0;
        ba[7] = 0;
        setCmd1(ba[0], ba[1], ba[2], ba[3], ba[4], ba[5], ba[6], ba[7]);
    }

    public void clearFlag2()
    {
        byte ba[] = getBooleanArray(flag2);
        ba[7] = 0;
        setCmd(ba[0], ba[1], ba[2], ba[3], ba[4], ba[5], ba[6], ba[7]);
    }

    /**
     * Mode 0 sets flag2 bit 3 and clears bit 2, mode 1 does the reverse, and mode 2 sets both.
     * Other values are still stored, but they leave flag2 alone and turn off clamping in the
     * channel setters.
     */
    public void setSpeed(int i)
    {
        byte ba[] = getBooleanArray(flag2);
        speed = i;
        switch (i)
        {
            case (0):
            {
                ba[5] = 0;
                ba[4] = 1;
                break;
            }
            case (1):
            {
                ba[5] = 1;
                ba[4] = 0;
                break;
            }
            case (2):
            {
                ba[5] = 1;
                ba[4] = 1;
                break;
            }
        }
        setCmd(ba[0], ba[1], ba[2], ba[3], ba[4], ba[5], ba[6], ba[7]);
    }

    /**
     * Sets bit 1 of flag1; the other flag1 setters use bit 0 (one-key fly), bit 2 (stop()), bit 3
     * (roll), bit 4 (stop(boolean)), bit 5 (head mode) and bit 7 (calibration).
     */
    public void setOneKeyDown(boolean oneKeyDown)
    {
        byte ba[] = getBooleanArray(flag1);
        ba[6] = 1;
        setCmd1(ba[0], ba[1], ba[2], ba[3], ba[4], ba[5], ba[6], ba[7]);
    }

    public void calibration()
    {
        byte ba[] = getBooleanArray(flag1);
        ba[0] = 1;
        setCmd1(ba[0], ba[1], ba[2], ba[3], ba[4], ba[5], ba[6], ba[7]);
    }

    public void stop()
    {
        byte ba[] = getBooleanArray(flag1);
        ba[5] = 1;
        setCmd1(ba[0], ba[1], ba[2], ba[3], ba[4], ba[5], ba[6], ba[7]);
    }

    public void roll()
    {
        byte ba[] = getBooleanArray(flag1);
        ba[4] = 1;
        setCmd1(ba[0], ba[1], ba[2], ba[3], ba[4], ba[5], ba[6], ba[7]);
    }

    public void noHead(boolean headless)
    {
        if (headless)
        {
            byte ba[] = getBooleanArray(flag1);
            ba[2] = 1;
            setCmd1(ba[0], ba[1], ba[2], ba[3], ba[4], ba[5], ba[6], ba[7]);
        }
        else
        {
            byte ba[] = getBooleanArray(flag1);
            ba[2] = 0;
            setCmd1(ba[0], ba[1], ba[2], ba[3], ba[4], ba[5], ba[6], ba[7]);
        }
    }

    /**
     * Stores the trim for later setChannel4 calls and meanwhile sets channel4 to 128 plus 40% of
     * the offset, truncated: trim 168 gives 144 (0x90) until setChannel4 overwrites it.
     */
    public void setTrim1(int trim) {
        this.trim1 = trim;
        this.channel4 = (byte) (128 + (trim - 128) * 0.4 );
    }

    /**
     * Same as setTrim1, for trim2 and channel1.
     */
    public void setTrim2(int trim) {
        this.trim2 = trim;
        this.channel1 = (byte) (128 + (trim - 128) * 0.4 );
    }

    /**
     * Same as setTrim1, for trim4 and channel2.
     */
    public void setTrim4(int trim) {
        this.trim4 = trim;
        this.channel2 = (byte) (128 + (trim - 128) * 0.4 );
    }

    /**
     * Arguments run from bit 7 down to bit 0, so passing getBooleanArray's entries in index order
     * rebuilds the byte; a positive argument counts as 1, zero or negative as 0.
     */
    public void setCmd(byte f7, byte f6, byte f5, byte f4, byte f3, byte f2, byte f1, byte f0) {
        this.flag2 = bitsToByte(""+check1Or0(f7)+check1Or0(f6)+check1Or0(f5)+check1Or0(f4)+check1Or0(f3)
                +check1Or0(f2)+check1Or0(f1)+check1Or0(f0));
    }

    /**
     * Same packing as setCmd, but into flag1.
     */
    public void setCmd1(byte f7, byte f6, byte f5, byte f4, byte f3, byte f2, byte f1, byte f0) {
        this.flag1 = bitsToByte(""+check1Or0(f7)+check1Or0(f6)+check1Or0(f5)+check1Or0(f4)+check1Or0(f3)
                +check1Or0(f2)+check1Or0(f1)+check1Or0(f0));
    }

    /**
     * Clears the upper four bits of flag1 and puts the arguments in bits 3 down to 0.
     */
    public void setFunction1(byte f7, byte f6, byte f5, byte f4) {
        this.flag1 = bitsToByte("0000"+check1Or0(f7)+check1Or0(f6)+check1Or0(f5)+check1Or0(f4));
    }

    private byte check1Or0 (byte v) {
        if (v > 0) return 1; else return 0;
    }

    /**
     * Most significant bit first: 0x05 gives "00000101".
     */
    public static String byteToBit(byte b){
        return ""
                + (byte) ((b >> 7) & 0x1) + (byte) ((b >> 6) & 0x1)
                + (byte) ((b >> 5) & 0x1) + (byte) ((b >> 4) & 0x1)
                + (byte) ((b >> 3) & 0x1) + (byte) ((b >> 2) & 0x1)
                + (byte) ((b >> 1) & 0x1) + (byte) ((b >> 0) & 0x1);
    }

    /**
     * Index 0 gets bit 7 and index 7 gets bit 0; only the lowest bit is read on each pass, so sign
     * extension from the shift does no harm.
     */
    public static byte[] getBooleanArray(byte b) {
        byte array[] = new byte[8];
        byte bTmp = b;
        for (int i = 7; i >= 0; i--) {
            array[i] = (byte) (bTmp & 1);
            bTmp = (byte) (bTmp >> 1);
        }
        return array;
    }

    /**************************************
     * 将8/4位2进制形式的字符串转换为字节
     * @param byteStr	8/4位二进制的字符串
     *************************************/
    public static byte bitsToByte(String byteStr) {

        int re, len;
        byte b = 0;

        // Null, or a length other than 8 or 4, gives 0; characters other than 0 and 1 make
        // Integer.parseInt throw NumberFormatException.
        if ((byteStr != null)) {
            if (byteStr.length() == 8 || byteStr.length() == 4) {
                len = byteStr.length();
                if (len == 8) {
                    if (byteStr.charAt(0) == '0') { // 正数
                        re = Integer.parseInt(byteStr, 2);
                    } else { // 负数
                        // Two's complement: "10100101" is 165, and minus 256 gives -91, stored as
                        // 0xA5.
                        re = Integer.parseInt(byteStr, 2) - 256;
                    }
                } else
                    re = Integer.parseInt(byteStr, 2);
                b = (byte) re;
            }
        }
        return b;
    }
}
