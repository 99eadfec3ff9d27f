// The drone stand-in's firmware FTP server (stubs/, written for this project; not the board's firmware):
// Apache FtpServer on 127.0.0.1:21 that takes the firmware upload the app sends (user FTPX/12345678)
// into a temporary directory. With -Dstandin.ftp.refuse=true it refuses every upload.
package standin;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FtpStandIn {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 21;

    private static FtpStandIn instance;

    /** Names of the files stored, in order. */
    public final List<String> uploaded = Collections.synchronizedList(new ArrayList<String>());

    private FtpServer server;
    private File root;

    public static synchronized FtpStandIn get() {
        if (instance == null) {
            instance = new FtpStandIn();
        }
        return instance;
    }

    public synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            root = Files.createTempDirectory("standin-ftp").toFile();
            FtpServerFactory serverFactory = new FtpServerFactory();

            ListenerFactory listenerFactory = new ListenerFactory();
            listenerFactory.setServerAddress(HOST);
            listenerFactory.setPort(PORT);
            DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
            data.setPassiveAddress(HOST);
            data.setPassiveExternalAddress(HOST);
            listenerFactory.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
            serverFactory.addListener("default", listenerFactory.createListener());

            UserManager users = new PropertiesUserManagerFactory().createUserManager();
            users.save(user("FTPX", "12345678"));
            serverFactory.setUserManager(users);

            Map<String, Ftplet> ftplets = new HashMap<>();
            ftplets.put("standin", new Recorder());
            serverFactory.setFtplets(ftplets);

            FtpServer s = serverFactory.createServer();
            s.start();
            server = s;
            System.out.println("standin: ftp listening on " + HOST + ":" + PORT + " (uploads into " + root + ")");
        } catch (IOException | FtpException | RuntimeException e) {
            System.out.println("standin: ftp could not listen on " + HOST + ":" + PORT + ": " + e);
        }
    }

    private BaseUser user(String name, String password) {
        BaseUser user = new BaseUser();
        user.setName(name);
        user.setPassword(password);
        user.setHomeDirectory(root.getAbsolutePath());
        List<Authority> authorities = new ArrayList<>();
        authorities.add(new WritePermission());
        user.setAuthorities(authorities);
        return user;
    }

    private class Recorder extends DefaultFtplet {
        @Override
        public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
            String line = request.getCommand();
            if (request.hasArgument()) {
                line += " " + ("PASS".equals(request.getCommand()) ? "***" : request.getArgument());
            }
            System.out.println("standin ftp: " + line);
            return super.beforeCommand(session, request);
        }

        @Override
        public FtpletResult onUploadStart(FtpSession session, FtpRequest request) throws FtpException, IOException {
            if (Boolean.getBoolean("standin.ftp.refuse")) {
                System.out.println("standin ftp: refused upload of " + request.getArgument());
                session.write(new DefaultFtpReply(FtpReply.REPLY_550_REQUESTED_ACTION_NOT_TAKEN,
                        "Uploads refused."));
                return FtpletResult.SKIP;
            }
            return FtpletResult.DEFAULT;
        }

        @Override
        public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
            String name = request.getArgument();
            uploaded.add(name);
            System.out.println("standin ftp: stored " + name + " (" + new File(root, name).length() + " bytes)");
            return FtpletResult.DEFAULT;
        }
    }
}
