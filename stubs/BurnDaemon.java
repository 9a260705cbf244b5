/*
 * Stand-in for the burning daemon, for trying and testing the client on this machine. It is not
 * the real daemon: it drives no writer and burns nothing. It simulates one writer, W0, with a
 * medium in it, and answers the client's line protocol with the replies a burn of the given
 * folder would give, computed from the folder's real size.
 *
 * Start: java stubs/BurnDaemon.java [--port 8734] [--web 8735] [--pace 200] [--medium CD|DVD]
 *            [--nonblank] [--ask 900|901|902|904|905] [--fail "error text"]
 *   --pace     milliseconds between two steps of a burn
 *   --nonblank the medium already holds 100 MB (unless setFormat blanks it)
 *   --ask      asks that question when the medium is inserted and goes on after its answer
 *   --fail     the burn ends with ERR and that text while writing
 * It prints "listening on port N", then each line it reads ("< ") and writes ("> ").
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

public class BurnDaemon {
    static int port = 8734, web = 8735, pace = 200;
    static boolean dvd = false, nonBlank = false;
    static String ask = null, fail = null;
    /** Sessions that asked for the writer; the first one holds it. */
    static final LinkedList<Session> queue = new LinkedList<>();
    static volatile String writerState = "idle";

    public static void main(String[] args) throws IOException {
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
            case "--port": port = Integer.parseInt(args[++i]); break;
            case "--web": web = Integer.parseInt(args[++i]); break;
            case "--pace": pace = Integer.parseInt(args[++i]); break;
            case "--medium": dvd = args[++i].equalsIgnoreCase("DVD"); break;
            case "--nonblank": nonBlank = true; break;
            case "--ask": ask = args[++i]; break;
            case "--fail": fail = args[++i]; break;
            default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        InetAddress local = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(local, web), 0);
        http.createContext("/status.html", exchange -> {
            StringBuilder page = new StringBuilder("<html><body><h3>Writer status</h3><p>W0: ");
            page.append(writerState).append("</p><p>Jobs in the queue: ");
            synchronized (queue) {
                page.append(queue.size());
            }
            byte[] body = page.append("</p></body></html>").toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        ServerSocket server = new ServerSocket(port, 50, local);
        System.out.println("listening on port " + port);
        while (true) {
            Socket socket = server.accept();
            new Thread(new Session(socket)).start();
        }
    }

    /** Reverses the client's escaping: "%" and two hex digits, or "%u" and four. */
    static String decode(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 1 < s.length() && s.charAt(i + 1) == 'u') {
                out.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else if (c == '%') {
                out.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** One client connection. */
    static class Session implements Runnable {
        static final String EOF = new String("end of input");
        final Socket socket;
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        final ArrayDeque<String> pending = new ArrayDeque<>(); // commands kept until a burn ends
        PrintWriter out;
        boolean format, offline, gone, cancelVerify;
        int speed;
        String label = "-", accepted = "";

        Session(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                out = new PrintWriter(socket.getOutputStream());
                BufferedReader in =
                    new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                new Thread(() -> {
                    try {
                        for (String line; (line = in.readLine()) != null; ) {
                            lines.add(line);
                        }
                    } catch (IOException e) {
                        // the client closed the connection
                    }
                    lines.add(EOF);
                }).start();
                while (true) {
                    String line = pending.isEmpty() ? lines.take() : pending.poll();
                    if (line == EOF) {
                        break;
                    }
                    handle(line);
                }
                socket.close();
            } catch (IOException | InterruptedException e) {
                System.out.println("session ended: " + e);
            }
        }

        void send(String line) {
            if (!offline && !gone) {
                System.out.println("> " + line);
                out.print(line + "\n");
                out.flush();
            }
        }

        /** Hints get no reply; a W<n> prefix is dropped. */
        boolean hint(String line) {
            String cmd = line.replaceFirst("^W[0-9]+ +", "");
            if (cmd.equals("setBurnOffline")) {
                offline = true;
            } else if (cmd.equals("cancel")) {
                cancelVerify = true;
            } else if (cmd.startsWith("setAccept")) {
                accepted = cmd;
            } else {
                return false;
            }
            return true;
        }

        void handle(String line) throws InterruptedException {
            System.out.println("< " + line);
            if (hint(line)) {
                return;
            }
            String[] words = line.replaceFirst("^W[0-9]+ +", "").trim().split(" +");
            try {
                command(words);
            } catch (RuntimeException e) {
                // a missing or bad argument, e.g. a speed that is not a number
                send("ERR bad argument " + e.getMessage());
            }
        }

        void command(String[] words) throws InterruptedException {
            switch (words[0]) {
            case "resetOptions":
                format = false;
                speed = 0;
                label = "-";
                send("OK");
                break;
            case "setFormat":
                format = true;
                send("OK");
                break;
            case "setSpeed":
                speed = Integer.parseInt(words[1]);
                send("OK");
                break;
            case "setProjectInfo":
                if (words.length != 5) {
                    send("ERR bad project info");
                } else {
                    label = decode(words[3]);
                    send("OK");
                }
                break;
            case "noop":
                send("OK");
                break;
            case "burn":
                burn(words.length > 1 ? decode(words[1]) : "");
                break;
            default:
                send("ERR unknown command " + words[0]);
            }
        }

        /**
         * Waits one pace step, handling the hints that arrive. While the burn waits for the
         * writer or the medium, a command line cancels it and is returned; later, commands wait
         * until the burn ends. EOF is returned when the client left during a wait.
         */
        String pause(boolean waiting) throws InterruptedException {
            long end = System.currentTimeMillis() + pace;
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                String line = lines.poll(left, TimeUnit.MILLISECONDS);
                if (line == null) {
                    break;
                } else if (line == EOF) {
                    gone = true;
                    pending.add(EOF);
                    if (waiting && !offline) {
                        return EOF;
                    }
                } else if (hint(line)) {
                    System.out.println("< " + line);
                } else if (waiting) {
                    return line;
                } else {
                    pending.add(line);
                }
            }
            return null;
        }

        /** Ends a wait that a line broke: ERR for the burn, then that line's own reply. */
        void canceled(String line) throws InterruptedException {
            release();
            send("ERR canceled");
            if (line != EOF) {
                handle(line);
            }
        }

        void release() {
            synchronized (queue) {
                queue.remove(this);
                if (queue.isEmpty()) {
                    writerState = "idle";
                }
            }
        }

        static long sizeKB(File file) {
            if (!file.isDirectory()) {
                return (file.length() + 2047) / 2048 * 2;
            }
            long kb = 2;
            File[] files = file.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                kb += sizeKB(files[i]);
            }
            return kb;
        }

        void burn(String path) throws InterruptedException {
            File folder = new File(path);
            if (!folder.isDirectory()) {
                send("ERR folder not found");
                return;
            }
            long imageKB = sizeKB(folder) + 400;
            long totalKB = dvd ? 4590000 : 716800;
            long oldFreeKB = nonBlank && !format ? totalKB - 102400 : totalKB;
            long newFreeKB = oldFreeKB - imageKB;
            if (!dvd) {
                // what a CD session takes beside the image, more for the first session
                newFreeKB -= oldFreeKB == totalKB ? 22500 : 13500;
            }
            if (newFreeKB < 0) {
                send("ERR medium too small");
                return;
            }
            // wait for the writer
            synchronized (queue) {
                queue.add(this);
            }
            int lastRank = 0;
            while (true) {
                int rank;
                synchronized (queue) {
                    rank = queue.indexOf(this);
                }
                if (rank == 0) {
                    break;
                }
                if (rank != lastRank) {
                    send("HINT rank " + rank);
                    send("199 W0 busy, " + rank + " job(s) before yours");
                    lastRank = rank;
                }
                String line = pause(true);
                if (line != null) {
                    canceled(line);
                    return;
                }
            }
            writerState = "reserved for " + label;
            send("199 W0 reserved for you");
            send("INFO Please insert a blank CD-R(W) into writer W0.");
            send("W0 HINT writer reserved");
            // the user inserts the medium
            for (int i = 0; i < 3; i++) {
                String line = pause(true);
                if (line != null) {
                    canceled(line);
                    return;
                }
            }
            send("W0 HINT Medium found in writer W0");
            if (ask != null && !askQuestion()) {
                return;
            }
            writerState = "writing " + label;
            send("W0 HINT CD detected");
            send("W0 HINT capacity " + totalKB + " " + oldFreeKB + " " + newFreeKB);
            if (format) {
                send(dvd ? "W0 HINT dvd-format started" : "W0 HINT blanking TOC");
                percentSteps(null);
            }
            send("W0 HINT making image");
            for (int p = 25; p <= 100; p += 25) {
                pause(false);
                send("W0 MKISOFS " + p + ".00% done");
            }
            send("W0 HINT image ready");
            send(dvd ? "W0 HINT growisofs started" : "W0 HINT cdrecord started");
            long totalMB = (imageKB + 1023) / 1024;
            for (int i = 1; i <= 5; i++) {
                pause(false);
                if (fail != null && i == 3) {
                    release();
                    send("ERR " + fail);
                    return;
                }
                String track = "Track 01: " + totalMB * i / 5 + " of " + totalMB + " MB written";
                send("W0 HINT " + track + ".");
                send("W0 CDRECORD " + track + " [buf " + (90 + i) + "%]");
            }
            send("W0 HINT fixating");
            pause(false);
            if (newFreeKB < totalKB / 10) {
                send("W0 HINT CD was closed");
            }
            send("W0 HINT reload medium");
            pause(false);
            send("W0 HINT reload medium done");
            send("W0 HINT verifying");
            cancelVerify = false;
            boolean done = percentSteps("CDWVERIFY");
            release();
            send(done ? "OK" : "OK verify canceled");
            System.out.println("burned " + imageKB + " KB of " + path + " with speed " + speed
                               + (offline || gone ? " without client" : ""));
        }

        /** Progress from 0 to 100 %; false when a cancel stopped it. */
        boolean percentSteps(String log) throws InterruptedException {
            for (int p = 0; p <= 100; p += 20) {
                send("W0 HINT percentDone " + p);
                if (log != null) {
                    send("W0 " + log + " " + p + "% verified");
                }
                pause(false);
                if (cancelVerify) {
                    return false;
                }
            }
            return true;
        }

        /** Asks the --ask question until it is accepted; false when the burn was canceled. */
        boolean askQuestion() throws InterruptedException {
            String[] question = {
                "900", "medium is not empty", "setAcceptNonEmptyCD",
                "901", "DVD-ROM", "setAcceptMedium",
                "902", "medium is empty", "setAcceptEmptyCD",
                "904", "medium has no user id", "setAcceptWithoutUserID",
                "905", "medium belongs to \"u4711\"", "setAcceptKey2 u4711" };
            int q = 0;
            while (q < question.length && !question[q].equals(ask)) {
                q += 3;
            }
            if (q == question.length) {
                return true;
            }
            accepted = "";
            send("W0 " + question[q] + " " + question[q + 1]);
            while (!accepted.equals(question[q + 2])) {
                String line = pause(true);
                if (line != null || gone) {
                    canceled(line == null ? EOF : line);
                    return false;
                }
            }
            return true;
        }
    }
}
