// Stand-in for the game's servers: starts the HTTP(S) API and the TCP game rooms, in-process or alone.
package standin;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the store, HTTP (standin.httpPort, 80), HTTPS (standin.httpsPort, 443, certificate made with
 * keytool in standin.dir, target/standin), the lobby game server (standin.gamePort, 15041) and the
 * tournament room (standin.tourneyPort, 15042). Other properties: standin.accounts (data file,
 * stubs/server/accounts.txt), standin.address (where all listen, 127.0.0.1), standin.gameHost (host the login answer gives, the same),
 * standin.sendLogs (conf answer). The app's JVM trusts target/standin/truststore.jks (password
 * "standin") and resolves the host names through stubs/hosts (-Djdk.net.hosts.file).
 */
public final class StandIn {
    /** Every https host name the app's code uses. */
    static final String[] HTTPS_HOSTS = {"www.boardgames.example", "secure2.boardgames.example", "a1.game-site.example",
        "secure.site.example", "secure2.boardhall.example", "rink.hockeyapp.net", "www.play-portal.example", "www.gamesite.example",
        "www.gaming-site.example"};
    static final String PASSWORD = "standin";
    private static StandIn running;

    public final Store store;
    public final int httpPort = Integer.getInteger("standin.httpPort", 80),
            httpsPort = Integer.getInteger("standin.httpsPort", 443),
            gamePort = Integer.getInteger("standin.gamePort", 15041),
            tourneyPort = Integer.getInteger("standin.tourneyPort", 15042);
    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in http");
        t.setDaemon(true);
        return t;
    });
    private final List<GameServer> rooms = new ArrayList<>();
    /** The loopback address all servers listen on (standin.address), which the hosts file names. */
    static final String ADDRESS = System.getProperty("standin.address", "127.0.0.1");

    private StandIn() throws Exception {
        System.setProperty("java.awt.headless", System.getProperty("java.awt.headless", "true"));
        store = new Store(Paths.get(System.getProperty("standin.accounts", "stubs/server/accounts.txt")));
        HttpStandIn handler = new HttpStandIn(store, System.getProperty("standin.gameHost", ADDRESS), gamePort, tourneyPort);
        http = HttpServer.create(new InetSocketAddress(ADDRESS, httpPort), 50);
        https = HttpsServer.create(new InetSocketAddress(ADDRESS, httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls(Paths.get(System.getProperty("standin.dir", "target/standin")))));
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", handler);
            s.setExecutor(pool);
            s.start();
        }
        rooms.add(new GameServer(store, gamePort));
        rooms.add(new GameServer(store, tourneyPort));
        for (GameServer g : rooms) g.start();
    }

    /** Starts the stand-in servers once per JVM; later calls return the running ones. */
    public static synchronized StandIn start() {
        if (running == null) {
            try {
                running = new StandIn();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in servers did not start", e);
            }
        }
        return running;
    }

    public void stop() {
        synchronized (StandIn.class) {
            http.stop(0);
            https.stop(0);
            for (GameServer g : rooms) g.stop();
            pool.shutdownNow();
            if (running == this) running = null;
        }
    }

    public static void main(String[] args) throws Exception {
        StandIn s = start();
        System.out.println("[stand-in] HTTP :" + s.httpPort + ", HTTPS :" + s.httpsPort + ", game :" + s.gamePort
                + ", tournament room :" + s.tourneyPort);
        Thread.currentThread().join();
    }

    /** The server's TLS context; makes server.jks (self-signed, SAN = the https hosts) and truststore.jks first if absent. */
    static SSLContext tls(Path dir) throws Exception {
        Path keys = dir.resolve("server.jks"), trust = dir.resolve("truststore.jks"), cert = dir.resolve("server.cer");
        if (!Files.exists(keys) || !Files.exists(trust)) {
            Files.createDirectories(dir);
            Files.deleteIfExists(keys);
            Files.deleteIfExists(trust);
            StringBuilder san = new StringBuilder("SAN=");
            for (String h : HTTPS_HOSTS) san.append("dns:").append(h).append(',');
            san.append("dns:localhost,ip:127.0.0.1");
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + HTTPS_HOSTS[0] + ", O=Stand-in", "-ext", san.toString(), "-keystore", keys.toString(),
                    "-storetype", "JKS", "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-alias", "standin", "-keystore", keys.toString(), "-storepass", PASSWORD, "-rfc", "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.toString(), "-keystore", trust.toString(),
                    "-storetype", "JKS", "-storepass", PASSWORD);
        }
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(keys)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out);
    }
}
