/*
 * Holds the fixed 20-byte header of the agent protocol and converts it to and from bytes in
 * little-endian order.
 */
package com.baidu.driver4j.bns;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BNSHead {
    public int magic_num = MAGIC_NUM;
    public short id;
    public short version;
    public int log_id;
    public int reserved;
    public int body_len;

    public static final int MAGIC_NUM = 0xFB709394;
    public static final int HEAD_LEN  = 20;

    /**
     * 20 * 1024 * 1024 = 20971520 bytes.
     */
    public static final int MAX_BODY_LEN  = 20 * 1024 * 1024;

    /**
     * Returns null unless exactly HEAD_LEN bytes are given. Fields are read in the order toBytes
     * writes them, and magic_num is taken as read.
     */
    public static BNSHead fromBytes(byte[] bytes) {
        if (bytes.length != HEAD_LEN) {
            return null;
        }
        BNSHead head = new BNSHead();
        ByteBuffer buff = ByteBuffer.wrap(bytes);
        buff.order(ByteOrder.LITTLE_ENDIAN);

        head.id = buff.getShort();
        head.version = buff.getShort();
        head.log_id = buff.getInt();
        head.magic_num = buff.getInt();
        head.reserved = buff.getInt();
        head.body_len = buff.getInt();

        return head;
    }

    /**
     * For a new head, magic_num defaults to MAGIC_NUM. The array is exactly HEAD_LEN long, since
     * 2+2+4+4+4+4 = 20.
     */
    public byte[] toBytes() {
        ByteBuffer buff = ByteBuffer.allocate(HEAD_LEN); // head len
        buff.order(ByteOrder.LITTLE_ENDIAN);

        buff.putShort(id);
        buff.putShort(version);
        buff.putInt(log_id);
        buff.putInt(magic_num);
        buff.putInt(reserved);
        buff.putInt(body_len);
        return buff.array();
    }
}
