// The HD board's video stream in the drone stand-in (stubs/, written for this project, not the device's
// code): while open it sends H.264 frames of a test picture (coloured bands and the camera's name, one
// picture per camera) over UDP to the phone, about 12 frames a second, and a tone as 16-bit PCM at 8 kHz,
// in the packet format the app's RealtimeStream stand-in joins.
package standin;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.RgbToYuv420p;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

public class HdStream {
    /*
     * A packet, big-endian: byte 0 media type (1 = PCM sound, 2 = H.264 video), byte 1 unused, short 2
     * fragment count, int 4 fragment offset in the frame, int 8 frame number, int 12 frame length, long 16
     * timestamp in ms, int 24 CRC-32 of the whole frame, then at most FRAGMENT bytes of the frame.
     */
    private static final int HEADER = 28;
    private static final int FRAGMENT = 1400;
    private static final int TYPE_PCM = 1;
    private static final int TYPE_H264 = 2;
    private static final int SAMPLE_RATE = 8000;
    private static final int FRAME_MS = 80;

    private static HdStream instance;

    /** Encoded pictures by "camera:w:h", made once. */
    private final Map<String, byte[]> frames = new HashMap<>();
    private Thread sender;

    public static synchronized HdStream get() {
        if (instance == null) {
            instance = new HdStream();
        }
        return instance;
    }

    /** Starts (or restarts) streaming camera cameraType's picture at w x h to phoneHost:phonePort. */
    public synchronized void open(int cameraType, int w, int h, String phoneHost, int phonePort) {
        close();
        final byte[] frame = frame(cameraType, w, h);
        final InetAddress phone;
        final DatagramSocket socket;
        try {
            phone = InetAddress.getByName(phoneHost);
            socket = new DatagramSocket();
        } catch (IOException e) {
            System.out.println("standin hd stream: cannot open: " + e);
            return;
        }
        System.out.println("standin hd stream: camera " + cameraType + " " + w + "x" + h + " -> "
                + phoneHost + ":" + phonePort);
        sender = new Thread(new Runnable() {
            @Override
            public void run() {
                int seq = 0;
                long start = System.currentTimeMillis();
                long samples = 0;
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        long now = System.currentTimeMillis();
                        send(socket, phone, phonePort, TYPE_H264, seq, now, frame);
                        // The tone's samples due since the start, 440 Hz, little-endian.
                        long due = (now - start) * SAMPLE_RATE / 1000;
                        ByteBuffer pcm = ByteBuffer.allocate((int) (due - samples) * 2).order(ByteOrder.LITTLE_ENDIAN);
                        for (; samples < due; samples++) {
                            pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * samples / SAMPLE_RATE)));
                        }
                        if (pcm.capacity() > 0) {
                            send(socket, phone, phonePort, TYPE_PCM, seq, now, pcm.array());
                        }
                        seq++;
                        Thread.sleep(FRAME_MS);
                    }
                } catch (InterruptedException e) {
                    // closed
                } catch (IOException e) {
                    System.out.println("standin hd stream: send failed: " + e);
                } finally {
                    socket.close();
                }
            }
        }, "standin-hd-stream");
        sender.setDaemon(true);
        sender.start();
    }

    private static void send(DatagramSocket socket, InetAddress phone, int phonePort, int type, int seq, long now,
                             byte[] frame) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(frame);
        int count = (frame.length + FRAGMENT - 1) / FRAGMENT;
        for (int off = 0; off < frame.length; off += FRAGMENT) {
            int n = Math.min(FRAGMENT, frame.length - off);
            ByteBuffer b = ByteBuffer.allocate(HEADER + n);
            b.put((byte) type).put((byte) 0).putShort((short) count).putInt(off).putInt(seq)
                    .putInt(frame.length).putLong(now).putInt((int) crc.getValue()).put(frame, off, n);
            socket.send(new DatagramPacket(b.array(), b.capacity(), phone, phonePort));
        }
    }

    public synchronized void close() {
        if (sender != null) {
            sender.interrupt();
            sender = null;
            System.out.println("standin hd stream: closed");
        }
    }

    /** The camera's test picture as one H.264 IDR frame (SPS, PPS and slice, Annex-B). */
    private byte[] frame(int cameraType, int w, int h) {
        String key = cameraType + ":" + w + ":" + h;
        byte[] frame = frames.get(key);
        if (frame != null) {
            return frame;
        }
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color[] bands = cameraType == 2
                ? new Color[]{Color.BLUE, Color.CYAN, Color.GREEN, Color.WHITE}
                : new Color[]{Color.RED, Color.ORANGE, Color.YELLOW, Color.MAGENTA};
        for (int i = 0; i < bands.length; i++) {
            g.setColor(bands[i]);
            g.fillRect(i * w / bands.length, 0, w / bands.length + 1, h);
        }
        g.setColor(Color.BLACK);
        g.fillRect(0, h * 3 / 8, w, h / 4);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 8));
        g.drawString(cameraType == 2 ? "HD CAMERA 2 REAR" : "HD CAMERA 1 FRONT", w / 12, h / 2 + h / 20);
        g.dispose();

        Picture rgb = Picture.create(w, h, ColorSpace.RGB);
        byte[] px = rgb.getPlaneData(0);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = img.getRGB(x, y);
                int i = (y * w + x) * 3;
                // jcodec keeps samples as value - 128.
                px[i] = (byte) (((c >> 16) & 0xFF) - 128);
                px[i + 1] = (byte) (((c >> 8) & 0xFF) - 128);
                px[i + 2] = (byte) ((c & 0xFF) - 128);
            }
        }
        Picture yuv = Picture.create(w, h, ColorSpace.YUV420);
        new RgbToYuv420p().transform(rgb, yuv);
        // The encoder takes only YUV420J pictures but decoders read its output as YUV420: it is
        // given the YUV420 samples so that the colours come back as drawn.
        Picture in = Picture.createPicture(w, h, yuv.getData(), ColorSpace.YUV420J);
        ByteBuffer out = H264Encoder.createH264Encoder().encodeFrame(in, ByteBuffer.allocate(w * h * 3)).getData();
        frame = new byte[out.remaining()];
        out.get(frame);
        frames.put(key, frame);
        return frame;
    }
}
