package edb;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Plays a debug target in the tests: connects to edb on port 2400 and speaks the protocol of
 * DConnection in the byte order it chose with its INIT message.
 */
class Target implements Closeable {
   static final int INIT = 0x444D, FINI = 0x4000, LOC = 0x4001, CONTEXT = 0x4002,
      CONTENTS = 0x4003, REQ_CONTENTS = 0x4004, ERROR = 0x4005, MESSAGE = 0x4006,
      PAUSE = 0x4010, CONT = 0x4011, NEXT = 0x4012, STEP = 0x4013, QUIT = 0x4014,
      SET_BP = 0x4020, DISABLE_BP = 0x4021, ENABLE_BP = 0x4022, HIT_BP = 0x4023,
      REQ_FRAMES = 0x4030, FRAMES = 0x4031, REQ_LOCALS = 0x4032, LOCALS = 0x4033,
      REQ_GLOBALS = 0x4034, GLOBALS = 0x4035;

   private final Socket socket;
   private final DataInputStream in;
   private final ByteOrder order;
   /** The text of the message last returned by expect. */
   String data;

   Target(ByteOrder order, int uid) throws IOException {
      this.order = order;
      socket = new Socket("localhost", 2400);
      socket.setSoTimeout(20000);
      in = new DataInputStream(socket.getInputStream());
      send(INIT, 0, uid, 0, null);
   }

   void send(int opcode, int cond, int uid, int line, String text) throws IOException {
      byte[] d = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
      ByteBuffer b = ByteBuffer.allocate(20 + d.length).order(order);
      b.putInt(opcode).putInt(cond).putInt(uid).putInt(line).putInt(d.length).put(d);
      socket.getOutputStream().write(b.array());
   }

   /** Skips messages up to the next one with the opcode; returns its condition, uid and line. */
   int[] expect(int opcode) throws IOException {
      while (true) {
         byte[] h = new byte[20];
         in.readFully(h);
         ByteBuffer b = ByteBuffer.wrap(h).order(order);
         byte[] d = new byte[b.getInt(16)];
         in.readFully(d);
         data = new String(d, StandardCharsets.UTF_8);
         if (b.getInt(0) == opcode) {
            return new int[] {b.getInt(4), b.getInt(8), b.getInt(12)};
         }
      }
   }

   /** Reports context 1 at a path edb cannot read, sends its text when asked, stops at line. */
   void stopAt(String path, String text, int line) throws IOException {
      send(CONTEXT, 0, 1, 0, path);
      expect(REQ_CONTENTS);
      send(CONTENTS, 0, 1, 0, text);
      send(LOC, 0, 1, line, null);
      expect(REQ_FRAMES);
   }

   /** Sends a bare header that announces the data length. */
   void sendHeader(int opcode, int length) throws IOException {
      socket.getOutputStream().write(ByteBuffer.allocate(20).order(order)
         .putInt(opcode).putInt(0).putInt(0).putInt(0).putInt(length).array());
   }

   /** Ends the run as a finished target does; edb may have closed the socket already. */
   public void close() throws IOException {
      try {
         send(FINI, 0, 0, 0, null);
      } catch (IOException closed) {
      }
      socket.close();
   }

   /** Drops the connection without the FINI message. */
   void drop() throws IOException {
      socket.close();
   }
}
