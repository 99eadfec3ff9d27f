// Stand-in for the Wi-Fi camera library's H.264 video codec (stubs/, written for this project; not the
// vendor's code). Decoding is handed to org.jcodec's H264Decoder: one decoder per handle, Annex-B H.264
// frames in, planar YUV 4:2:0 (Y, then U, then V) out.
package com.utility;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class WF_VCodec {
    /** Largest frame the decoders are given room for. */
    private static final int MAX_WIDTH = 1920;
    private static final int MAX_HEIGHT = 1088;

    private static boolean sInited;
    private static int sNextHandle = 1;
    private static final Map<Integer, Decoder> sDecoders = new HashMap<>();

    private static class Decoder {
        final H264Decoder decoder = new H264Decoder();
        final byte[][] buffer = Picture.create(MAX_WIDTH, MAX_HEIGHT, ColorSpace.YUV420J).getData();
    }

    public static synchronized int WFVC_Init() {
        sInited = true;
        return 0;
    }

    public static synchronized int WFVC_Uninit() {
        sDecoders.clear();
        sInited = false;
        return 0;
    }

    /** Creates a decoder and hands its handle back in handle[0]; 0 on success. */
    public static synchronized int WFVC_Create(int[] handle) {
        if (!sInited) {
            return -1;
        }
        int h = sNextHandle++;
        sDecoders.put(h, new Decoder());
        handle[0] = h;
        return 0;
    }

    /** Frees the decoder whose handle is in handle[0] and marks it -1. */
    public static synchronized int WFVC_Destroy(int[] handle) {
        Decoder d = sDecoders.remove(handle[0]);
        handle[0] = -1;
        return d != null ? 0 : -1;
    }

    /**
     * Decodes the first len bytes of in (one Annex-B H.264 frame) into out as planar YUV 4:2:0.
     * outSize[0] gives the room in out and receives the bytes written; outWidth[0] and outHeight[0]
     * receive the picture size. The four reserved arguments are not used. Returns 0 when a picture
     * was written, -1 otherwise (unknown handle, no picture yet, too little room, broken data).
     */
    public static int WFVC_Decode(int handle, byte[] in, int len, byte[] out, int[] outSize,
                                  int[] reserved1, int[] reserved2, int[] reserved3, int[] reserved4,
                                  int[] outWidth, int[] outHeight) {
        Decoder d;
        synchronized (WF_VCodec.class) {
            d = sDecoders.get(handle);
        }
        if (d == null) {
            return -1;
        }
        Picture pic;
        try {
            pic = d.decoder.decodeFrame(ByteBuffer.wrap(in, 0, len), d.buffer);
        } catch (RuntimeException e) {
            return -1;
        }
        if (pic == null) {
            return -1;
        }
        int w = pic.getCroppedWidth();
        int h = pic.getCroppedHeight();
        if (w * h * 3 / 2 > outSize[0]) {
            return -1;
        }
        int x0 = pic.getStartX();
        int y0 = pic.getStartY();
        int pos = 0;
        for (int plane = 0; plane < 3; plane++) {
            int shift = plane == 0 ? 0 : 1;
            int stride = pic.getPlaneWidth(plane);
            byte[] data = pic.getPlaneData(plane);
            for (int y = 0; y < (h >> shift); y++) {
                int row = ((y0 >> shift) + y) * stride + (x0 >> shift);
                for (int x = 0; x < (w >> shift); x++) {
                    // jcodec keeps samples as value - 128
                    out[pos++] = (byte) (data[row + x] + 128);
                }
            }
        }
        outSize[0] = pos;
        outWidth[0] = w;
        outHeight[0] = h;
        return 0;
    }
}
