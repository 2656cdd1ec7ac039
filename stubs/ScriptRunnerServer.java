/*
 * Stand-in for the script server, a whole host program outside this project. It answers the
 * script runner's login, execute and logout requests on HttpProxy's servlet paths, with bodies
 * that are Java-serialized Maps as HttpProxy writes and reads them, but it runs no script: each
 * execution ends with exit status 0 and gives the param's input map back as its result data.
 *
 *   java -cp target/classes stubs/ScriptRunnerServer.java <port> <user> <password> [<keystore> <storepass>]
 *
 * It binds 127.0.0.1, and serves HTTPS when a keystore is given.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zenlatix.ds.common.script.ScriptRunnerException;
import com.zenlatix.ds.common.script.ScriptRunnerParam;
import com.zenlatix.ds.common.script.ScriptRunnerResult;
import com.zenlatix.ds.common.script.http.HttpProxy;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ScriptRunnerServer {

    private final String user;

    private final String password;

    private final Set<Object> sessions = ConcurrentHashMap.newKeySet();

    private ScriptRunnerServer(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args);
        System.out.println("LISTENING|HOST=127.0.0.1|PORT=" + server.getAddress().getPort());
    }

    /**
     * Starts the server from main's arguments and returns it; port 0 takes a free port.
     */
    public static HttpServer start(String[] args) throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0]));
        HttpServer server;
        if (args.length > 3) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(createSSLContext(args[3], args[4].toCharArray())));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        ScriptRunnerServer s = new ScriptRunnerServer(args[1], args[2]);
        server.createContext(HttpProxy.SCRIPT_RUNNER_LOGIN_SERVLET_PATH, exchange -> reply(exchange, s.login(read(exchange))));
        server.createContext(HttpProxy.SCRIPT_RUNNER_CONNECTION_SERVLET_PATH, exchange -> reply(exchange, s.execute(read(exchange))));
        server.start();
        return server;
    }

    private Map<String, Object> login(Map<?, ?> request) {
        Map<String, Object> response = new HashMap<String, Object>();
        Object sessionID = request.get(HttpProxy.KEY_SESSION_ID);
        if (Boolean.TRUE.equals(request.get(HttpProxy.KEY_LOGOUT))) {
            sessions.remove(sessionID);
            System.out.println("LOGOUT|SESSION_ID=" + sessionID);
        } else if (user.equals(request.get(HttpProxy.KEY_LOGIN_USER))
                && password.equals(request.get(HttpProxy.KEY_LOGIN_PASSWORD))) {
            sessionID = UUID.randomUUID().toString();
            sessions.add(sessionID);
            response.put(HttpProxy.KEY_SESSION_ID, sessionID);
            System.out.println("LOGIN|USER=" + user + "|SESSION_ID=" + sessionID);
        } else {
            System.out.println("LOGIN_REFUSED|USER=" + request.get(HttpProxy.KEY_LOGIN_USER));
        }
        return response;
    }

    private Map<String, Object> execute(Map<?, ?> request) {
        Map<String, Object> response = new HashMap<String, Object>();
        Object sessionID = request.get(HttpProxy.KEY_SESSION_ID);
        ScriptRunnerParam param = (ScriptRunnerParam) request.get(HttpProxy.KEY_SCRIPT_RUNNER_PARAM);
        System.out.println("EXECUTE|SESSION_ID=" + sessionID + "|ID=" + param.getID() + "|SCRIPT_PK=" + param.getScriptPK());
        if (!sessions.contains(sessionID)) {
            response.put(HttpProxy.KEY_SCRIPT_RUNNER_EXCEPTION, new ScriptRunnerException("No such session: " + sessionID));
            return response;
        }
        ScriptRunnerResult result = new ScriptRunnerResult();
        result.setExitStatus(0);
        result.setResultData(param.getInput());
        response.put(HttpProxy.KEY_SCRIPT_RUNNER_RESULT, result);
        return response;
    }

    private static Map<?, ?> read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return (Map<?, ?>) new ObjectInputStream(in).readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    private static void reply(HttpExchange exchange, Map<String, Object> response) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(buf)) {
            oos.writeObject(response);
        }
        exchange.sendResponseHeaders(200, buf.size());
        try (OutputStream out = exchange.getResponseBody()) {
            buf.writeTo(out);
        }
    }

    private static SSLContext createSSLContext(String keystore, char[] storepass) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, storepass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storepass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

}
