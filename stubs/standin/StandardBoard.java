// The drone stand-in's standard camera board (stubs/, written for this project; not the real board):
// the command link on TCP 2222 (text lines, see com.jieli.lib.stream.tools.CommandHub), flight frames on
// UDP 2230 (see UdpClientImpl), and, while a stream is open, JPEG frames of a test picture and a tone
// to the phone's UDP 2224 (see AVPlayer for the datagram layout). It answers status requests from its
// own state and applies the commands it gets.
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

public class StandardBoard {
    public static final int COMMAND_PORT = 2222;
    public static final int FLIGHT_PORT = 2230;
    public static final int STREAM_PORT = 2224;
    /** Status numbers the phone's CommunicationService asks for on connecting. */
    public static final String CMD_SDCARD = "0008";
    public static final String CMD_VERSION = "0002";
    public static final String CMD_UUID = "0003";
    public static final String VERSION_TEXT = "product=RX-STD;firmware=2.0.3";
    public static final String BOARD_UUID = UUID.nameUUIDFromBytes("standin standard board".getBytes()).toString();
    private static final int FPS = 15;
    private static final String FRAME_INTERVAL_US = String.valueOf(1000000 / FPS);
    private static final int MODE_SWITCH_MS = 200;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static StandardBoard sInstance;

    /** Every command line and flight frame received, e.g. "get 1 0001", "set 1 0050 1 0", "udp 3 0139 ..". */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private boolean started;
    private final List<Client> clients = new ArrayList<Client>();
    private String mode = "0";
    private String recording = "0";
    private String photo = "0";
    private boolean sdcard;
    private String light = "8";
    private String flip = "0";
    private String definition = "1";
    private int width = 640;
    private int height = 480;
    private Stream stream;
    private int flightFrames;
    private String lastFlightFrame = "";
    private int photoCount;
    private int videoCount;

    public static synchronized StandardBoard get() {
        if (sInstance == null) {
            sInstance = new StandardBoard();
        }
        return sInstance;
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        sdcard = !"0".equals(System.getProperty("standin.sdcard", "1"));
        try {
            final ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", COMMAND_PORT));
            final DatagramSocket flight = new DatagramSocket(new InetSocketAddress("127.0.0.1", FLIGHT_PORT));
            daemon("standard-accept", new Runnable() {
                @Override
                public void run() {
                    accept(server);
                }
            });
            daemon("standard-flight", new Runnable() {
                @Override
                public void run() {
                    flight(flight);
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException("standard board: " + e.getMessage(), e);
        }
        started = true;
        System.out.println("standin: standard board listening on 127.0.0.1 tcp " + COMMAND_PORT
                + " (commands), udp " + FLIGHT_PORT + " (flight), streams to udp " + STREAM_PORT);
    }

    /** Puts a card in (true) or takes it out, and tells the connected phones. */
    public void setSdcard(boolean present) {
        synchronized (this) {
            sdcard = present;
        }
        log("sdcard " + (present ? "in" : "out"));
        notice("1", CMD_SDCARD, sdcardState());
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void log(String what) {
        System.out.println("standin board: " + what);
    }

    private void accept(ServerSocket server) {
        while (true) {
            try {
                final Socket socket = server.accept();
                daemon("standard-client", new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void flight(DatagramSocket socket) {
        byte[] buf = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        while (true) {
            try {
                packet.setLength(buf.length);
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            String[] f = new String(buf, 0, packet.getLength(), UTF8).split("\t", -1);
            String line = "udp " + join(f);
            received.add(line);
            synchronized (this) {
                flightFrames++;
                if (f.length > 2 && !f[2].equals(lastFlightFrame)) {
                    lastFlightFrame = f[2];
                    log(line);
                }
            }
        }
    }

    private void serve(Socket socket) {
        Client client = null;
        try {
            client = new Client(socket);
            synchronized (clients) {
                clients.add(client);
            }
            log("phone connected from " + socket.getInetAddress().getHostAddress());
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF8));
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\t", -1);
                String entry = join(f);
                received.add(entry);
                log(entry);
                if (f.length < 3) {
                    continue;
                }
                String[] params = Arrays.copyOfRange(f, 3, f.length);
                if (f[0].equals("get")) {
                    client.send(f[1], f[2], status(f[1], f[2]));
                } else if (f[0].equals("set")) {
                    apply(client, f[1], f[2], params);
                }
            }
        } catch (IOException e) {
            // the phone went away
        } finally {
            if (client != null) {
                synchronized (clients) {
                    clients.remove(client);
                }
                closeStream(client);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            log("phone disconnected");
        }
    }

    private synchronized String[] status(String type, String cmd) {
        if (type.equals("3")) {
            return cmd.equals("0136") ? new String[]{"0", String.valueOf(flightFrames)} : new String[]{"-1"};
        }
        switch (cmd) {
            case "0001":
                return new String[]{mode};
            case "0027":
                return new String[]{recording};
            case "0009":
                return new String[]{photo};
            case CMD_SDCARD:
                return sdcardState();
            case CMD_VERSION:
                return new String[]{VERSION_TEXT};
            case CMD_UUID:
                return new String[]{BOARD_UUID};
            case "0050":
                return streamState(stream != null ? "1" : "0");
            case "0057":
                return new String[]{light};
            case "0054":
                return new String[]{"0", "0"};
            case "0031":
                return new String[]{"0"};
            case "3100":
                return new String[]{flip};
            default:
                return new String[]{"-1"};
        }
    }

    private synchronized String[] sdcardState() {
        return new String[]{sdcard ? "1" : "0", sdcard ? "online" : "offline"};
    }

    private synchronized String[] streamState(String open) {
        return new String[]{"0", definition, open, String.valueOf(width), String.valueOf(height), light,
                FRAME_INTERVAL_US};
    }

    private void apply(Client client, String type, String cmd, String[] p) throws IOException {
        String p1 = p.length > 0 ? p[0] : "";
        if (type.equals("3")) {
            synchronized (this) {
                if (cmd.equals("0139")) {
                    lastFlightFrame = p1;
                }
            }
            client.send(type, cmd, new String[]{"0"});
            return;
        }
        switch (cmd) {
            case "0001": {
                boolean busy;
                synchronized (this) {
                    busy = recording.equals("1");
                }
                if (busy || !(p1.equals("0") || p1.equals("1"))) {
                    client.send(type, cmd, new String[]{"-1"});
                    break;
                }
                sleep(MODE_SWITCH_MS);
                synchronized (this) {
                    mode = p1;
                }
                client.send(type, cmd, new String[]{p1});
                break;
            }
            case "0013": {
                String[] reply;
                Stream s;
                synchronized (this) {
                    s = stream;
                    if (!sdcard) {
                        reply = new String[]{"-1", "no", "SD", "card"};
                    } else if (!mode.equals("1")) {
                        reply = new String[]{"-1", "not", "in", "photo", "mode"};
                    } else {
                        photoCount++;
                        reply = new String[]{"0", String.format("JPG_%04d.JPG", photoCount)};
                    }
                }
                if (reply[0].equals("0") && s != null) {
                    s.photo = thumbnail(reply[1]);
                }
                client.send(type, cmd, reply);
                break;
            }
            case "0014": {
                String[] reply;
                synchronized (this) {
                    if (!sdcard) {
                        reply = new String[]{"-1", "no", "SD", "card"};
                    } else if (!mode.equals("0")) {
                        reply = new String[]{"-1", "not", "in", "video", "mode"};
                    } else if (recording.equals("1")) {
                        reply = new String[]{"-1", "already", "recording"};
                    } else {
                        recording = "1";
                        videoCount++;
                        reply = new String[]{"1", String.format("REC_%04d.AVI", videoCount)};
                    }
                }
                client.send(type, cmd, reply);
                if (reply[0].equals("1")) {
                    notice(type, "0027", new String[]{"1"});
                }
                break;
            }
            case "0015": {
                boolean was;
                synchronized (this) {
                    was = recording.equals("1");
                    recording = "0";
                }
                client.send(type, cmd, was ? new String[]{"0"} : new String[]{"-1", "not", "recording"});
                if (was) {
                    notice(type, "0027", new String[]{"0"});
                }
                break;
            }
            case "0050":
                openStream(client, p1, p.length > 1 ? p[1] : "0");
                client.send(type, cmd, streamState("1"));
                break;
            case "0051":
                closeStream(null);
                client.send(type, cmd, new String[]{"0"});
                break;
            case "0061":
            case "0062":
                client.send(type, cmd, new String[]{"-1", "no", "rear", "camera"});
                break;
            case "3100":
                synchronized (this) {
                    flip = p1;
                }
                client.send(type, cmd, new String[]{p1});
                break;
            default:
                client.send(type, cmd, new String[]{"-1"});
                break;
        }
    }

    /** Starts the stream at the asked size; the first frames are out before this returns. */
    private void openStream(Client client, String def, String size) throws IOException {
        closeStream(null);
        Stream s;
        synchronized (this) {
            definition = def;
            width = size.equals("1") ? 1280 : 640;
            height = size.equals("1") ? 720 : 480;
            s = new Stream(client, client.socket.getInetAddress(), width, height);
            stream = s;
        }
        log("stream " + width + "x" + height + " to " + client.socket.getInetAddress().getHostAddress() + ":"
                + STREAM_PORT);
        s.tick();
        s.tick();
        daemon("standard-stream", s);
    }

    /** Closes the stream (only when owner opened it, if owner is given). */
    private void closeStream(Client owner) {
        Stream s;
        synchronized (this) {
            s = stream;
            if (s == null || (owner != null && s.owner != owner)) {
                return;
            }
            stream = null;
        }
        s.running = false;
        log("stream closed");
    }

    private void notice(String type, String cmd, String[] params) {
        List<Client> all;
        synchronized (clients) {
            all = new ArrayList<Client>(clients);
        }
        for (Client c : all) {
            try {
                c.send(type, cmd, params);
            } catch (IOException ignored) {
                // its reader ends it
            }
        }
    }

    private static String join(String[] f) {
        StringBuilder sb = new StringBuilder();
        for (String s : f) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(s);
        }
        return sb.toString();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /** The test picture: colour bands, a dark middle bar with "RX TEST" and the size. */
    static byte[] testPicture(int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color[] bands = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE};
        for (int i = 0; i < bands.length; i++) {
            g.setColor(bands[i]);
            g.fillRect(i * w / bands.length, 0, (i + 1) * w / bands.length - i * w / bands.length, h);
        }
        g.setColor(Color.BLACK);
        g.fillRect(0, h * 3 / 8, w, h / 4);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 8));
        g.drawString("RX TEST", w / 2 - g.getFontMetrics().stringWidth("RX TEST") / 2, h / 2);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, h / 20));
        String size = w + "x" + h;
        g.drawString(size, w / 2 - g.getFontMetrics().stringWidth(size) / 2, h / 2 + h / 12);
        g.dispose();
        return jpeg(image);
    }

    private static byte[] thumbnail(String name) {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.WHITE);
        g.drawString(name, 10, 64);
        g.dispose();
        return jpeg(image);
    }

    private static byte[] jpeg(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static class Client {
        final Socket socket;
        final OutputStream out;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void send(String type, String cmd, String[] params) throws IOException {
            StringBuilder sb = new StringBuilder(type).append('\t').append(cmd);
            for (String p : params) {
                sb.append('\t').append(p);
            }
            synchronized (out) {
                out.write(sb.append('\n').toString().getBytes(UTF8));
                out.flush();
            }
        }
    }

    /** One open stream: a frame and its share of the tone every 1/FPS s, and a photo thumbnail when taken. */
    private static class Stream implements Runnable {
        final Client owner;
        final InetAddress phone;
        final byte[] picture;
        final int frameType;
        final DatagramSocket socket;
        volatile boolean running = true;
        volatile byte[] photo;
        int seq;
        long samples;
        long ticks;

        Stream(Client owner, InetAddress phone, int w, int h) throws IOException {
            this.owner = owner;
            this.phone = phone;
            this.picture = testPicture(w, h);
            this.frameType = w == 1280 ? 5 : 2;
            this.socket = new DatagramSocket();
        }

        @Override
        public void run() {
            long start = System.nanoTime() - ticks * 1000000000L / FPS;
            while (running) {
                long next = start + (ticks + 1) * 1000000000L / FPS;
                long wait = (next - System.nanoTime()) / 1000000;
                if (wait > 0) {
                    StandardBoard.sleep(wait);
                }
                try {
                    tick();
                } catch (IOException e) {
                    break;
                }
            }
            socket.close();
        }

        synchronized void tick() throws IOException {
            ticks++;
            send(1, frameType, picture);
            byte[] p = photo;
            if (p != null) {
                photo = null;
                send(3, 0, p);
            }
            long due = ticks * 8000 / FPS;
            ByteBuffer pcm = ByteBuffer.allocate((int) (due - samples) * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (; samples < due; samples++) {
                pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * samples / 8000.0)));
            }
            send(2, 0, pcm.array());
        }

        private void send(int kind, int type, byte[] data) throws IOException {
            int piece = 60000;
            int count = Math.max(1, (data.length + piece - 1) / piece);
            seq++;
            for (int i = 0; i < count; i++) {
                int n = Math.min(piece, data.length - i * piece);
                ByteBuffer b = ByteBuffer.allocate(16 + n);
                b.put((byte) kind).put((byte) 1).put((byte) type).put((byte) 0).putInt(seq)
                        .putShort((short) i).putShort((short) count).putInt(data.length);
                b.put(data, i * piece, n);
                socket.send(new DatagramPacket(b.array(), b.position(), phone, STREAM_PORT));
            }
        }
    }
}
