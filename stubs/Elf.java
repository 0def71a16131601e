/*
 * Stand-in for the ELF runtime, not the real tool. It runs a tiny script language, one
 * statement a line, and speaks edb's debug protocol (see edb/DConnection.java), so that edb
 * can be tried without the runtime:
 *
 *    java Elf.java script [args] -attach host?id
 *
 * Statements: "x = expr", "global x = expr", "print expr", "log expr", "def name" ... "end",
 * "call name", "sleep seconds"; "#" starts a comment. An expr is ints, "strings" and names
 * joined by + and -; a breakpoint condition is an expr that holds when not 0 or "".
 */
import java.io.*;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class Elf {
   static final int INIT = 0x444D, FINI = 0x4000, LOC = 0x4001, CONTEXT = 0x4002,
      CONTENTS = 0x4003, REQ_CONTENTS = 0x4004, ERROR = 0x4005, MESSAGE = 0x4006,
      PAUSE = 0x4010, CONT = 0x4011, NEXT = 0x4012, STEP = 0x4013, QUIT = 0x4014,
      SET_BP = 0x4020, DISABLE_BP = 0x4021, ENABLE_BP = 0x4022, HIT_BP = 0x4023,
      REQ_FRAMES = 0x4030, FRAMES = 0x4031, REQ_LOCALS = 0x4032, LOCALS = 0x4033,
      REQ_GLOBALS = 0x4034, GLOBALS = 0x4035;
   static final int CTX = 1;

   static class Frame {
      String name; int line; Map<String, Object> vars = new LinkedHashMap<>();
      Frame(String name) { this.name = name; }
   }
   static class Bp {
      int line; String cond; boolean enabled = true;
      Bp(int line, String cond) { this.line = line; this.cond = cond; }
   }
   static class Fault extends RuntimeException {
      Fault(String msg) { super(msg); }
   }

   static final Object lock = new Object();
   static DataOutputStream out;
   static String text;
   static List<String> lines;
   static Map<String, Object> globals = new LinkedHashMap<>();
   static Map<String, Integer> procs = new LinkedHashMap<>();
   static Deque<Frame> stack = new ArrayDeque<>();
   static Map<Integer, Bp> bps = new HashMap<>();
   static int mode = STEP, nextDepth;
   static boolean resumed;
   static volatile boolean pause;

   public static void main(String[] args) throws Exception {
      int at = Arrays.asList(args).indexOf("-attach");
      if (args.length < 3 || at < 1 || at + 1 >= args.length || !args[at + 1].contains("?")) {
         System.err.println("usage: elf script [args] -attach host?id");
         System.exit(2);
      }
      File script = new File(args[0]).getAbsoluteFile();
      text = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8);
      lines = Arrays.asList(text.split("\r?\n", -1));
      String target = args[at + 1];
      Socket sock = new Socket(target.substring(0, target.indexOf('?')), 2400);
      out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
      DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
      send(INIT, 0, Integer.parseInt(target.substring(target.indexOf('?') + 1)), 0, "");
      send(CONTEXT, 0, CTX, 0, script.getPath());
      Thread reader = new Thread(() -> serve(in));
      reader.setDaemon(true);
      reader.start();
      Frame main = new Frame("main");
      stack.push(main);
      try {
         run(0, main);
      } catch (Fault f) {
         send(ERROR, 0, CTX, stack.peek().line, f.getMessage());
      }
      send(FINI, 0, 0, 0, "");
      sock.close();
   }

   /** Runs lines from the given one up to the "end" of a procedure or the end of the script. */
   static void run(int from, Frame f) throws InterruptedException {
      for (int i = from; i < lines.size(); i++) {
         String s = lines.get(i).trim();
         if (s.isEmpty() || s.startsWith("#")) {
            continue;
         }
         f.line = i;
         if (s.equals("end")) {
            if (stack.size() > 1) {
               return;
            }
            throw new Fault("end outside a procedure");
         }
         checkStop(i);
         String[] w = s.split("\\s+", 2);
         String arg = w.length > 1 ? w[1] : "";
         if (w[0].equals("print")) {
            System.out.println(str(eval(arg)));
            System.out.flush();
         } else if (w[0].equals("log")) {
            send(MESSAGE, 0, CTX, i, str(eval(arg)));
         } else if (w[0].equals("sleep")) {
            long until = System.currentTimeMillis() + 1000L * num(eval(arg));
            while (!pause && System.currentTimeMillis() < until) {
               Thread.sleep(50);
            }
         } else if (w[0].equals("def") && arg.matches("\\w+")) {
            synchronized (lock) {
               procs.put(arg, i);
            }
            while (++i < lines.size() && !lines.get(i).trim().equals("end")) {
            }
         } else if (w[0].equals("call") && procs.containsKey(arg)) {
            Frame callee = new Frame(arg);
            synchronized (lock) {
               stack.push(callee);
            }
            run(procs.get(arg) + 1, callee);
            synchronized (lock) {
               stack.pop();
            }
         } else if (w[0].equals("call")) {
            throw new Fault("unknown procedure: " + arg);
         } else if (s.matches("(global\\s+)?\\w+\\s*=.*")) {
            boolean global = w[0].equals("global");
            String name = (global ? arg : s).substring(0, (global ? arg : s).indexOf('=')).trim();
            Object value = eval(s.substring(s.indexOf('=') + 1));
            synchronized (lock) {
               (global ? globals : f.vars).put(name, value);
            }
         } else {
            throw new Fault("cannot run: " + s);
         }
      }
      if (stack.size() > 1) {
         throw new Fault("missing end of " + f.name);
      }
   }

   /** Stops at a line on a breakpoint whose condition holds, a pause, a step or a next. */
   static void checkStop(int line) throws InterruptedException {
      synchronized (lock) {
         int hit = 0;
         for (Map.Entry<Integer, Bp> e : bps.entrySet()) {
            Bp bp = e.getValue();
            if (bp.enabled && bp.line == line && (bp.cond.isEmpty() || holds(bp.cond))) {
               hit = e.getKey();
            }
         }
         if (hit == 0 && !pause && mode != STEP && !(mode == NEXT && stack.size() <= nextDepth)) {
            return;
         }
         pause = false;
         if (hit != 0) {
            send(HIT_BP, hit, CTX, line, "");
         }
         send(LOC, 0, CTX, line, "");
         resumed = false;
         while (!resumed) {
            lock.wait();
         }
         nextDepth = stack.size();
      }
   }

   static boolean holds(String cond) {
      try {
         Object v = eval(cond);
         return v instanceof Integer ? (Integer) v != 0 : !v.toString().isEmpty();
      } catch (Fault f) {
         return true;
      }
   }

   /** Terms (ints, "strings", names) joined by + and -, left to right. */
   static Object eval(String expr) {
      List<String> t = new ArrayList<>();
      java.util.regex.Matcher m =
         java.util.regex.Pattern.compile("\\s*(\"[^\"]*\"|\\d+|\\w+|[+-]|\\S)").matcher(expr);
      while (m.find()) {
         t.add(m.group(1));
      }
      if (t.isEmpty() || t.size() % 2 == 0) {
         throw new Fault("bad expression: " + expr.trim());
      }
      Object v = term(t.get(0));
      for (int k = 1; k < t.size(); k += 2) {
         Object r = term(t.get(k + 1));
         if (t.get(k).equals("+")) {
            v = v instanceof Integer && r instanceof Integer ? (Integer) v + (Integer) r
               : str(v) + str(r);
         } else if (t.get(k).equals("-")) {
            v = num(v) - num(r);
         } else {
            throw new Fault("bad operator: " + t.get(k));
         }
      }
      return v;
   }

   static Object term(String t) {
      if (t.startsWith("\"")) {
         return t.substring(1, t.length() - 1);
      } else if (t.matches("\\d+")) {
         return Integer.valueOf(t);
      }
      synchronized (lock) {
         Object v = stack.peek().vars.get(t);
         if (v == null) {
            v = globals.get(t);
         }
         if (v == null) {
            throw new Fault("unknown name: " + t);
         }
         return v;
      }
   }

   static int num(Object v) {
      if (!(v instanceof Integer)) {
         throw new Fault("not a number: " + v);
      }
      return (Integer) v;
   }

   static String str(Object v) {
      return v.toString();
   }

   static String xml(String s) {
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
   }

   static String vars(Map<String, Object> vars, Map<String, Integer> procs) {
      StringBuilder b = new StringBuilder("<variables>");
      for (Map.Entry<String, Object> e : vars.entrySet()) {
         String type = e.getValue() instanceof Integer ? "int" : "string";
         b.append("<var name=\"").append(xml(e.getKey())).append("\"><").append(type).append('>')
            .append(xml(str(e.getValue()))).append("</").append(type).append("></var>");
      }
      for (Map.Entry<String, Integer> e : procs.entrySet()) {
         b.append("<var name=\"").append(e.getKey()).append("\"><mproc context=\"").append(CTX)
            .append("\" line=\"").append(e.getValue()).append("\">").append(e.getKey())
            .append("</mproc></var>");
      }
      return b.append("</variables>").toString();
   }

   /** Answers edb's commands and requests until the connection ends. */
   static void serve(DataInputStream in) {
      try {
         while (true) {
            int op = in.readInt(), cond = in.readInt(), uid = in.readInt(), line = in.readInt();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            synchronized (lock) {
               switch (op) {
               case PAUSE:
                  pause = true;
                  break;
               case CONT:
               case NEXT:
               case STEP:
                  mode = op;
                  resumed = true;
                  lock.notifyAll();
                  break;
               case QUIT:
                  send(FINI, 0, 0, 0, "");
                  System.exit(0);
                  break;
               case SET_BP:
                  bps.put(cond, new Bp(line, new String(data, StandardCharsets.UTF_8).trim()));
                  break;
               case ENABLE_BP:
               case DISABLE_BP:
                  if (bps.containsKey(cond)) {
                     bps.get(cond).enabled = op == ENABLE_BP;
                  }
                  break;
               case REQ_CONTENTS:
                  send(CONTENTS, 0, uid, 0, text);
                  break;
               case REQ_FRAMES:
                  StringBuilder b = new StringBuilder("<stack>");
                  int depth = 0;
                  for (Frame f : stack) {
                     b.append("<frame depth=\"").append(depth++).append("\" elf=\"0\" context=\"")
                        .append(CTX).append("\" line=\"").append(f.line).append("\">")
                        .append(f.name).append("</frame>");
                  }
                  send(FRAMES, 0, 0, 0, b.append("</stack>").toString());
                  break;
               case REQ_LOCALS:
                  List<Frame> frames = new ArrayList<>(stack);
                  send(LOCALS, 0, uid, 0,
                     vars(uid < frames.size() ? frames.get(uid).vars : Map.of(), Map.of()));
                  break;
               case REQ_GLOBALS:
                  send(GLOBALS, 0, uid, 0, vars(globals, procs));
                  break;
               default:
                  break;
               }
            }
         }
      } catch (IOException e) {
         System.exit(0);
      }
   }

   static void send(int op, int cond, int uid, int line, String data) {
      byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
      synchronized (out) {
         try {
            out.writeInt(op);
            out.writeInt(cond);
            out.writeInt(uid);
            out.writeInt(line);
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
         } catch (IOException e) {
            System.exit(0);
         }
      }
   }
}
