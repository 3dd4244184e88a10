// Stand-in for the event server: keeps the events it is sent and answers queries on them.

import com.aphyr.riemann.Proto$Event;
import com.aphyr.riemann.Proto$Msg;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventServer {
    private static final Pattern FIELD_QUERY = Pattern.compile("(service|state) = \"(.*)\"");
    private static final List<Proto$Event> kept = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        start().join();
    }

    public static Thread start() throws IOException {
        ServerSocket server = new ServerSocket(5555, 50, InetAddress.getLoopbackAddress());
        Thread listener = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        listener.setDaemon(true);
        listener.start();
        return listener;
    }

    private static void serve(Socket socket) {
        try (socket; ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream())) {
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            while (true) {
                out.writeObject(answer((Proto$Msg) in.readObject()));
                out.reset();
                out.flush();
            }
        } catch (IOException | ClassNotFoundException e) {
            // The client has gone.
        }
    }

    private static Proto$Msg answer(Proto$Msg msg) {
        Proto$Msg answer = new Proto$Msg();
        synchronized (kept) {
            if (msg.query == null) {
                kept.addAll(msg.events);
                answer.ok = true;
                return answer;
            }
            // Only equality on service or state, and true, are read here; Riemann's query language
            // also takes comparisons such as metric > 1, which this stub rejects with an error.
            Matcher field = FIELD_QUERY.matcher(msg.query);
            boolean all = msg.query.equals("true");
            answer.ok = all || field.matches();
            if (!answer.ok)
                answer.error = "can't read the query: " + msg.query;
            else
                for (Proto$Event e : kept)
                    if (all || field.group(2).equals(field.group(1).equals("service") ? e.service : e.state))
                        answer.events.add(e);
        }
        return answer;
    }
}
