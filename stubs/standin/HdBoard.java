// The drone stand-in's HD camera board (stubs/, written for this project; not the real device).
// On 127.0.0.1 it serves the device link on TCP 3333 (one JSON line per request and per notification,
// as com.jieli.lib.dv.control.DeviceClient speaks it) and takes flight-control and flip commands on
// UDP 2228. It grants access, describes itself, answers every request from its own state (record
// state, SD card, camera, flip value, media files, projection) and sends a keep-alive every 3 s.
// Real-time streams are sent by standin.HdStream.
package standin;

import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.utils.Code;
import com.jieli.lib.dv.control.utils.Topic;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class HdBoard {
    public static final int DEVICE_PORT = 3333;
    public static final int CONTROL_PORT = 2228;
    /** Where the phone receives the front and the rear real-time stream (net mode 1). */
    public static final int FRONT_STREAM_PORT = 2224;
    public static final int REAR_STREAM_PORT = 2225;
    /** Media file types in list answers: 0 none, 1 photo, 2 video. */
    private static final String TYPE_NONE = "0", TYPE_PHOTO = "1", TYPE_VIDEO = "2";

    private static HdBoard instance;

    /** Everything received, in order: "tcp " + request line, or "udp " + control datagram. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private boolean started;
    private volatile Link phone;
    private boolean recording;
    private String recordingPath;
    private int fileNo;
    private int cameraType = 1;
    private String flipValue = "0";
    private boolean watermark = true;
    private boolean projection;
    private final List<String> files = new ArrayList<>();

    public static synchronized HdBoard get() {
        if (instance == null) {
            instance = new HdBoard();
        }
        return instance;
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        try {
            InetAddress local = InetAddress.getByName("127.0.0.1");
            final ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(local, DEVICE_PORT));
            final DatagramSocket control = new DatagramSocket(new InetSocketAddress(local, CONTROL_PORT));
            daemon("hd-board-accept", new Runnable() {
                @Override
                public void run() {
                    accept(server);
                }
            });
            daemon("hd-board-control", new Runnable() {
                @Override
                public void run() {
                    control(control);
                }
            });
            System.out.println("standin: HD board listening on 127.0.0.1 tcp " + DEVICE_PORT + ", udp " + CONTROL_PORT);
        } catch (IOException e) {
            System.out.println("standin: HD board could not listen: " + e);
        }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void accept(ServerSocket server) {
        while (true) {
            try {
                final Socket s = server.accept();
                daemon("hd-board-link", new Runnable() {
                    @Override
                    public void run() {
                        serve(s);
                    }
                });
            } catch (IOException e) {
                System.out.println("standin hd: accept failed: " + e);
                return;
            }
        }
    }

    private void control(DatagramSocket socket) {
        byte[] buf = new byte[2048];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                System.out.println("standin hd: control channel closed: " + e);
                return;
            }
            String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
            received.add("udp " + text);
            System.out.println("standin hd: udp " + text);
            try {
                JSONObject o = new JSONObject(text);
                JSONObject params = o.optJSONObject("params");
                if (Topic.FLIGHT_FLIP.equals(o.optString("topic")) && params != null && params.has("FLIP_VALUE")) {
                    synchronized (this) {
                        flipValue = params.getString("FLIP_VALUE");
                    }
                }
            } catch (JSONException e) {
                System.out.println("standin hd: not a command: " + text);
            }
        }
    }

    /** One phone link: reads requests and answers them until the phone goes away. */
    private void serve(final Socket s) {
        final Link link;
        try {
            link = new Link(s);
        } catch (IOException e) {
            return;
        }
        System.out.println("standin hd: phone connected from " + link.phoneHost);
        phone = link;
        daemon("hd-board-keepalive", new Runnable() {
            @Override
            public void run() {
                while (link.send(Topic.KEEP_ALIVE, Code.ERROR_NONE, params())) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                received.add("tcp " + line);
                System.out.println("standin hd: " + line);
                try {
                    JSONObject o = new JSONObject(line);
                    Map<String, String> p = new LinkedHashMap<>();
                    JSONObject jp = o.optJSONObject("params");
                    if (jp != null) {
                        Iterator<String> keys = jp.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            p.put(key, jp.getString(key));
                        }
                    }
                    answer(link, o.optString("topic"), o.optString("op"), p);
                } catch (JSONException e) {
                    System.out.println("standin hd: not a request: " + line);
                }
            }
        } catch (IOException e) {
            System.out.println("standin hd: link error: " + e);
        }
        link.close();
        System.out.println("standin hd: phone disconnected");
    }

    private synchronized void answer(Link link, String topic, String op, Map<String, String> p) {
        boolean put = "PUT".equals(op);
        switch (topic) {
            case Topic.APP_ACCESS:
                link.send(topic, Code.ERROR_NONE, params(
                        "firmware_version", System.getProperty("standin.firmware", "5P1.8.f"),
                        "video_type", "1", "net_mode", "1", "camera_type", String.valueOf(cameraType),
                        "front_rate", "30", "front_sample_rate", "8000",
                        "rear_rate", "30", "rear_sample_rate", "8000",
                        "sdcard", sdcard() ? "1" : "0"));
                break;
            case Topic.VIDEO_CTRL:
                if (put) {
                    if (!sdcard()) {
                        link.send(topic, Code.ERROR_NO_SDCARD, params());
                        break;
                    }
                    boolean start = "1".equals(p.get("status"));
                    if (start && !recording) {
                        recordingPath = newFile("VID", ".MOV");
                    }
                    if (!start && recording) {
                        files.add(recordingPath);
                        link.send(Topic.VIDEO_FINISH, Code.ERROR_NONE, params("status", "0",
                                "desc", "{\"path\":\"" + recordingPath + "\"}"));
                    }
                    recording = start;
                }
                link.send(topic, Code.ERROR_NONE, params("status", recording ? "1" : "0",
                        "path", recording ? recordingPath : ""));
                break;
            case Topic.PHOTO_CTRL:
                if (!sdcard()) {
                    link.send(topic, Code.ERROR_NO_SDCARD, params());
                    break;
                }
                String photo = newFile("IMG", ".JPG");
                files.add(photo);
                link.send(topic, Code.ERROR_NONE, params("desc", "{\"path\":\"" + photo + "\"}"));
                break;
            case Topic.FORWARD_MEDIA_FILES_LIST:
            case Topic.BEHIND_MEDIA_FILES_LIST:
                String dir = dirOf(Topic.BEHIND_MEDIA_FILES_LIST.equals(topic) ? 2 : 1);
                int listed = 0;
                for (String f : files) {
                    if (f.startsWith(dir)) {
                        link.send(topic, Code.ERROR_NONE, params("type", f.endsWith(".JPG") ? TYPE_PHOTO : TYPE_VIDEO, "path", f));
                        listed++;
                    }
                }
                if (listed == 0) {
                    link.send(topic, Code.ERROR_NONE, params("type", TYPE_NONE));
                }
                break;
            case Topic.TIME_WATERMARK:
                if (put) {
                    watermark = "1".equals(p.get("status"));
                }
                link.send(topic, Code.ERROR_NONE, params("status", watermark ? "1" : "0"));
                break;
            case Topic.OPEN_RT_STREAM:
            case Topic.OPEN_PULL_RT_STREAM:
                boolean rear = Topic.OPEN_PULL_RT_STREAM.equals(topic);
                try {
                    int w = Integer.parseInt(p.get("w"));
                    int h = Integer.parseInt(p.get("h"));
                    cameraType = rear ? 2 : 1;
                    HdStream.get().open(cameraType, w, h, link.phoneHost, rear ? REAR_STREAM_PORT : FRONT_STREAM_PORT);
                    link.send(topic, Code.ERROR_NONE, params("w", p.get("w"), "h", p.get("h"), "format", p.get("format")));
                } catch (NumberFormatException e) {
                    link.send(topic, Code.ERROR_BAD_PARAM, params());
                } catch (RuntimeException e) {
                    System.out.println("standin hd: stream failed: " + e);
                    link.send(topic, Code.ERROR_RT_STREAM, params());
                }
                break;
            case Topic.CLOSE_RT_STREAM:
            case Topic.CLOSE_PULL_RT_STREAM:
                HdStream.get().close();
                link.send(topic, Code.ERROR_NONE, params("status", "1"));
                break;
            case Topic.PROJECTION_STATUS:
                if (put) {
                    projection = "1".equals(p.get("status"));
                }
                link.send(topic, Code.ERROR_NONE, params("status", projection ? "1" : "0"));
                break;
            case Topic.VIDEO_CYC_SAVEFILE:
                if (!recording) {
                    link.send(topic, Code.ERROR_NONE, params("status", "0"));
                    break;
                }
                // Saving the loop segment pauses the real-time stream (state 1) and resumes it (3).
                link.send(Topic.EMERGENCY_VIDEO_STATE, Code.ERROR_NONE, params("status", "1"));
                files.add(newFile("CYC", ".MOV"));
                link.send(Topic.EMERGENCY_VIDEO_STATE, Code.ERROR_NONE, params("status", "3"));
                link.send(topic, Code.ERROR_NONE, params("status", "1"));
                break;
            case Topic.FLIGHT_FLIP:
                link.send(topic, Code.ERROR_NONE, params("fsd", flipValue));
                break;
            default:
                link.send(topic, Code.ERROR_UNKNOWN_TOPIC, params());
                break;
        }
    }

    /** The board's own buttons: asks the phone for a photo (PULL_APP_PHOTO) or a video (PULL_APP_VIDEO). */
    public void press(String topic) {
        Link link = phone;
        System.out.println("standin hd: " + topic + (link != null && link.send(topic, Code.ERROR_NONE, params())
                ? " sent" : ": no phone"));
    }

    private static boolean sdcard() {
        return !"0".equals(System.getProperty("standin.sdcard", "1"));
    }

    private static String dirOf(int camera) {
        return camera == 2 ? "/DCIM/RMedia/" : "/DCIM/FMedia/";
    }

    private String newFile(String prefix, String ext) {
        fileNo++;
        return dirOf(cameraType) + String.format("%s_%04d%s", prefix, fileNo, ext);
    }

    private static Map<String, String> params(String... keyValues) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            m.put(keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    private static class Link {
        final Socket socket;
        final String phoneHost;
        private final Writer out;

        Link(Socket socket) throws IOException {
            this.socket = socket;
            this.phoneHost = socket.getInetAddress().getHostAddress();
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        /** Sends one notification; false once the link is gone. */
        synchronized boolean send(String topic, int errorType, Map<String, String> params) {
            try {
                out.write(new NotifyInfo(topic, errorType, params).toJson() + "\n");
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
