// Stand-in for a Huawei MM910 management module (a device, not rebuilt here): an SSH shell on 127.0.0.1 answering smmget from a chassis file.
package standin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * MM910Device &lt;port&gt; &lt;chassis file&gt;: password login with the file's user and password, a
 * generated host key, and a shell whose answers come from the chassis file, read at each command.
 */
public class MM910Device {
    static final String PROMPT = "SMM:/#";
    private static final Pattern BLADE_CMD = Pattern.compile("smmget -l (blade\\d+) (-d bladeslotbitmap|-t fru -d productall|-d bmcip)");

    public static void main(String[] args) throws Exception {
        SshServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("MM910 stand-in listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    /** Starts the device on 127.0.0.1; port 0 takes a free one (see getPort()). */
    public static SshServer start(int port, Path chassis) throws IOException {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> {
            try {
                Properties p = load(chassis);
                return user.equals(p.getProperty("user")) && password.equals(p.getProperty("password"));
            } catch (IOException e) {
                return false;
            }
        });
        server.setShellFactory(channel -> new Shell(chassis));
        server.start();
        return server;
    }

    static Properties load(Path chassis) throws IOException {
        Properties p = new Properties();
        try (Reader r = new FileReader(chassis.toFile(), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    /** The answer lines to one command line, from the chassis file as it is now. */
    static List<String> answer(String line, Properties p) {
        List<String> out = new ArrayList<>();
        String cmd = String.join(" ", line.trim().split("\\s+"));
        try {
            Matcher m = BLADE_CMD.matcher(cmd);
            if (m.matches()) {
                String blade = m.group(1);
                if (m.group(2).endsWith("bladeslotbitmap")) {
                    out.add("blade has slotbitmap:");
                    out.add(value(p, blade + ".slots"));
                } else if (m.group(2).endsWith("productall")) {
                    out.add("Product Manufacturer          : Huawei");
                    out.add("Product Part/Model Number     : " + value(p, blade + ".model"));
                    out.add("Product Serial Number         : " + value(p, blade + ".serial"));
                } else {
                    out.add("the Straight BMC IP: " + value(p, blade + ".bmcip"));
                }
                return out;
            }
            switch (cmd) {
                case "smmget -l smm -t fru -d productpartmodelnumber":
                    out.add("Product Part/Model Number: " + value(p, "smm.model"));
                    break;
                case "smmget -l shelf -t fru -d shelfall":
                    out.add("Shelf Type         : " + value(p, "shelf.type"));
                    out.add("Shelf Serial Number: " + value(p, "shelf.serial"));
                    break;
                case "smmget -l smm -t front -d ethmacget":
                    out.add("Mac Address: " + value(p, "smm.mac"));
                    break;
                case "smmget -d productname":
                    out.add(value(p, "product.name"));
                    break;
                case "smmget -t ambient temp -d current":
                    out.add(value(p, "temperature") + " C");
                    break;
                case "smmget -l shelf -d realtimepower":
                    out.add("shelf realtime power is:" + value(p, "power") + " W");
                    break;
                case "smmget -d listpresent":
                    out.add("List Present Information:");
                    out.add("smm1");
                    for (String blade : value(p, "blades").split(",")) {
                        out.add(blade.trim());
                    }
                    break;
                default:
                    out.add("Error: unknown command: " + cmd);
            }
        } catch (IllegalArgumentException e) {
            out.clear();
            out.add("Error: " + e.getMessage());
        }
        return out;
    }

    private static String value(Properties p, String key) {
        String v = p.getProperty(key);
        if (v == null) {
            throw new IllegalArgumentException("no " + key + " on this chassis");
        }
        return v;
    }

    /** The interactive shell of one channel: echo, answer lines, prompt. */
    static class Shell implements Command, Runnable {
        private final Path chassis;
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;
        private Thread thread;

        Shell(Path chassis) {
            this.chassis = chassis;
        }

        public void setInputStream(InputStream in) {
            this.in = in;
        }

        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        public void setErrorStream(OutputStream err) {
        }

        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        public void start(ChannelSession channel, Environment env) {
            thread = new Thread(this, "MM910 shell");
            thread.setDaemon(true);
            thread.start();
        }

        public void destroy(ChannelSession channel) {
            thread.interrupt();
        }

        public void run() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                write(PROMPT);
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    System.out.println("MM910 got: " + line);
                    StringBuilder reply = new StringBuilder(line).append("\r\n");
                    for (String answer : answer(line, load(chassis))) {
                        reply.append(answer).append("\r\n");
                    }
                    write(reply.append(PROMPT).toString());
                }
            } catch (IOException e) {
                // the channel is gone
            }
            exit.onExit(0);
        }

        private void write(String text) throws IOException {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
