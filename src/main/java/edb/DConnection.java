/*
 * Speaks a fixed-header binary debugger protocol over a socket channel. The constructor reads one
 * 20-byte INIT header and picks the byte order under which its opcode matches, and every later
 * read and write uses that order. After attach starts a reader thread, run decodes each incoming
 * header and optional UTF-8 payload and forwards it to the attached session under this object's
 * lock. The loop ends on a FINI message or an I/O error, and shutdown then closes the socket. The
 * public exec, breakpoint and request methods each write one header from a shared send buffer
 * under the same lock, plus condition text for breakpoints.
 */
package edb;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

public class DConnection implements Runnable {
   /**
    * Every header is five 32-bit ints, and these constants are their byte offsets: OPCODE,
    * CONDITION, UID, LINE and LENGTH sit at 0, 4, 8, 12 and 16.
    */
   private static final int MSGLEN       = 20;
   private static final int OPCODE       = 0;
   private static final int CONDITION    = 4;
   private static final int UID          = 8;
   private static final int LINE         = 12;
   private static final int LENGTH       = 16;

   /**
    * The reader accepts only the opcodes that have a case in run; any other value ends the
    * connection with an error.
    */
   private static final int OPCODE_INIT  = 0x0000444D;
   private static final int OPCODE_FINI  = 0x00004000;

   private static final int OPCODE_LOC      = 0x00004001;
   private static final int OPCODE_CONTEXT  = 0x00004002;
   private static final int OPCODE_CONTENTS = 0x00004003;

   private static final int OPCODE_REQ_CONTENTS  = 0x00004004;

   private static final int OPCODE_ERROR   = 0x00004005;
   private static final int OPCODE_MESSAGE = 0x00004006;

   private static final int OPCODE_PAUSE = 0x00004010;
   private static final int OPCODE_CONT  = 0x00004011;
   private static final int OPCODE_NEXT  = 0x00004012;
   private static final int OPCODE_STEP  = 0x00004013;
   private static final int OPCODE_QUIT  = 0x00004014;

   private static final int OPCODE_SET_BP     = 0x00004020;
   private static final int OPCODE_DISABLE_BP = 0x00004021;
   private static final int OPCODE_ENABLE_BP  = 0x00004022;
   private static final int OPCODE_HIT_BP     = 0x00004023;

   private static final int OPCODE_REQ_FRAMES = 0x00004030;
   private static final int OPCODE_FRAMES     = 0x00004031;

   private static final int OPCODE_REQ_LOCALS = 0x00004032;
   private static final int OPCODE_LOCALS     = 0x00004033;

   private static final int OPCODE_REQ_GLOBALS = 0x00004034;
   private static final int OPCODE_GLOBALS     = 0x00004035;

   /**
    * Set by attach and cleared by detach; every read of it in run happens while holding this
    * object's lock, so a detach cannot race a report.
    */
   private DSession      session;
   private SocketChannel channel;
   /**
    * True from a valid handshake until shutdown or terminateExec clears it.
    */
   private boolean       active;
   private ByteOrder     endian;
   /**
    * Reused for every outgoing header, so the send methods must stay synchronized to keep writes
    * from interleaving.
    */
   private ByteBuffer    sendmsg;
   /**
    * Holds breakpoint condition text and is replaced with a larger buffer when a condition does
    * not fit.
    */
   private ByteBuffer    senddata;
   /**
    * Starts as the caller's id but is replaced by a nonzero UID field from the INIT message.
    */
   private int           id;

   public DConnection(SocketChannel ch, int id) throws IOException {
      ByteBuffer buf;

      this.channel = ch;
      this.session = null;
      this.id = id;

      // Blocking mode makes each read wait for data instead of returning zero, and the read loops
      // here and in run rely on that.
      this.channel.configureBlocking(true);

      buf = ByteBuffer.allocate(MSGLEN);
      // Reads until all 20 bytes arrive or the peer closes; a short read leaves space remaining
      // and fails below.
      while (buf.hasRemaining() && this.channel.read(buf) != -1) {
      }
      if (buf.hasRemaining()) {
         throw new IOException("Error reading INIT message from socket.");
      } else if (buf.order(ByteOrder.LITTLE_ENDIAN).getInt(OPCODE) == OPCODE_INIT) {
         this.endian = buf.order();
      } else if (buf.order(ByteOrder.BIG_ENDIAN).getInt(OPCODE) == OPCODE_INIT) {
         this.endian = buf.order();
      } else {
         throw new IOException("Invalid INIT message from socket.");
      }

      this.active = true;
      this.sendmsg = ByteBuffer.allocate(MSGLEN);
      this.senddata = ByteBuffer.allocate(32);
      this.sendmsg.order(this.endian);
      this.senddata.order(this.endian);

      // A zero UID in the INIT header keeps the id passed to the constructor.
      if (buf.order(this.endian).getInt(UID) != 0) {
        this.id = buf.order(this.endian).getInt(UID);
      }
   }

   public int getID() {
     return id;
   }

   /**
    * Each call starts a new reader thread running run on this connection.
    */
   public synchronized void attach(DSession ses) {
      this.session = ses;
      new Thread(this).start();
   }

   /**
    * Incoming messages are still read afterwards but dropped, since every report checks for a null
    * session.
    */
   public synchronized void detach() {
      this.session = null;
   }

   public void run() {
      int         length;
      boolean     done;
      byte[]      data;
      ByteBuffer  msghdr;
      ByteBuffer  msgdata;

      msghdr  = ByteBuffer.allocate(MSGLEN);
      msgdata = ByteBuffer.allocate(32);

      done    = false;

      msghdr.order(this.endian);
      msgdata.order(this.endian);

      try {
         do {
            // Each iteration reads exactly one header, blocking until all 20 bytes arrive; end of
            // stream partway through a header is an error.
            msghdr.clear();
            while (msghdr.hasRemaining()) {
               if (this.channel.read(msghdr) == -1) {
                  throw new IOException("Message stream terminated.");
               }
            }

            // LENGTH gives the size of the payload that follows the header; zero means no payload,
            // and a negative value aborts the connection.
            length = msghdr.getInt(LENGTH);
            if (length < 0) {
               throw new IOException("Invalid message length in message stream.");
            }
            msgdata.clear();
            if (length != 0) {
               // The payload buffer starts at 32 bytes and persists across messages, and its limit
               // is capped at the message length so bytes of the next header are never consumed.
               // Example: for length 100 it reads 32 bytes, grows to 64, then grows to 100 and
               // reads the rest.
               msgdata.limit(Math.min(length, msgdata.capacity()));
               while (msgdata.position() < length) {
                  if (!msgdata.hasRemaining()) {
                     msgdata = growBuffer(msgdata, length);
                  }
                  if (this.channel.read(msgdata) == -1) {
                     throw new IOException("Message stream terminated.");
                  }
               }
            }
            // After the flip, exactly the payload lies between position and limit for the handlers
            // below.
            msgdata.flip();

            // Payload cases decode the text as UTF-8 and skip messages whose payload is empty,
            // except CONTEXT, which then reports the UID alone.
            switch (msghdr.getInt(OPCODE)) {
            case OPCODE_FINI:
               done = true;
               break;

            case OPCODE_LOC:
               synchronized( this ) {
                  if (this.session != null) {
                     this.session.reportLocation(msghdr.getInt(UID), msghdr.getInt(LINE));
                  }
               }
               break;

            case OPCODE_CONTEXT:
               synchronized( this ) {
                  if (this.session != null) {
                     if (msgdata.hasRemaining()) {
                        data = new byte[msgdata.remaining()];
                        msgdata.get(data);
                        this.session.addContext(msghdr.getInt(UID),
                          new String(data, "UTF-8"));
                     } else {
                        this.session.addContext(msghdr.getInt(UID));
                     }
                  }
               }
               break;

            case OPCODE_CONTENTS:
               if (msgdata.hasRemaining()) {
                  data = new byte[msgdata.remaining()];
                  msgdata.get(data);
                  synchronized( this ) {
                     if (this.session != null) {
                        this.session.reportContents(msghdr.getInt(UID),
                          new String(data, "UTF-8"));
                     }
                  }
               }
               break;

            // An error first moves the session to the reported location, then reports the text if
            // there is any.
            case OPCODE_ERROR:
               synchronized( this ) {
                  if (this.session != null) {
                     this.session.reportLocation(msghdr.getInt(UID), msghdr.getInt(LINE));
                     if (msgdata.hasRemaining()) {
                        data = new byte[msgdata.remaining()];
                        msgdata.get(data);
                        this.session.reportError(new String(data, "UTF-8"));
                     }
                  }
               }
               break;

            case OPCODE_MESSAGE:
               if (msgdata.hasRemaining()) {
                  data = new byte[msgdata.remaining()];
                  msgdata.get(data);
                  synchronized( this ) {
                     if (this.session != null) {
                        this.session.reportMessage(msghdr.getInt(UID),
                          msghdr.getInt(LINE), new String(data, "UTF-8"));
                     }
                  }
               }
               break;

            // Control opcodes arriving from the peer are accepted and ignored.
            case OPCODE_PAUSE:
            case OPCODE_NEXT:
            case OPCODE_STEP:
            case OPCODE_CONT:
               break;

            // A breakpoint hit passes the CONDITION field as a third argument alongside UID and
            // LINE.
            case OPCODE_HIT_BP:
               synchronized( this ) {
                  if (this.session != null) {
                     this.session.reportLocation(msghdr.getInt(UID), msghdr.getInt(LINE),
                       msghdr.getInt(CONDITION));
                  }
               }
               break;

            case OPCODE_FRAMES:
               if (msgdata.hasRemaining()) {
                  data = new byte[msgdata.remaining()];
                  msgdata.get(data);
                  synchronized( this ) {
                     if (this.session != null) {
                        this.session.reportFrames(new String(data, "UTF-8"));
                     }
                  }
               }
               break;

            case OPCODE_LOCALS:
               if (msgdata.hasRemaining()) {
                  data = new byte[msgdata.remaining()];
                  msgdata.get(data);
                  synchronized( this ) {
                     if (this.session != null) {
                        this.session.reportLocals(msghdr.getInt(UID),
                          new String(data, "UTF-8"));
                     }
                  }
               }
               break;

            case OPCODE_GLOBALS:
               if (msgdata.hasRemaining()) {
                  data = new byte[msgdata.remaining()];
                  msgdata.get(data);
                  synchronized( this ) {
                     if (this.session != null) {
                        this.session.reportGlobals(msghdr.getInt(UID),
                          new String(data, "UTF-8"));
                     }
                  }
               }
               break;

            // An unknown opcode is handled like a stream failure and leaves the loop through the
            // catch below.
            default:
               throw new IOException("Unexpected opcode in message stream.");
            }
         }
         while (!done);
      }
      catch (IOException e) {
         // Failures are reported to the attached session, if any, before shutdown; a FINI message
         // skips this and goes straight to shutdown.
         synchronized( this ) {
            if (this.session != null) {
               this.session.reportError(e.getMessage());
            }
         }
      }

      // Runs after both FINI and errors, so either way the socket is closed and the session is
      // told to shut down.
      this.shutdown();
   }

   /**
    * Doubles the capacity but never past length, copies the bytes read so far and keeps the byte
    * order. The new limit is the new capacity, so reading resumes right after the copied bytes.
    */
   private ByteBuffer growBuffer(ByteBuffer buf, int length) {
      int capacity = (int) Math.min(length, buf.capacity() * 2L);
      ByteBuffer grown = ByteBuffer.allocate(capacity);
      grown.order(buf.order());
      buf.flip();
      grown.put(buf);
      grown.limit(capacity);
      return grown;
   }

   /**
    * Clears the active flag, closes the socket while ignoring close errors, and shuts down the
    * attached session if there is one.
    */
   private synchronized void shutdown() {
      this.active = false;

      try {
         this.channel.socket().close();
      }
      catch (IOException e) { }

      if (this.session != null) {
         this.session.shutdown();
      }
   }

   public synchronized boolean isActive() {
      return this.active;
   }

   /**
    * Each send method fills all five header fields, zeroing the ones it does not use, so the peer
    * always gets a full 20-byte header.
    */
   public synchronized void breakExec() throws IOException {
      this.sendmsg.clear();
      this.sendmsg.putInt(OPCODE_PAUSE);
      this.sendmsg.putInt(0);
      this.sendmsg.putInt(0);
      this.sendmsg.putInt(0);
      this.sendmsg.putInt(0);
      this.sendmsg.flip();
      this.channel.write(this.sendmsg);
   }

   public synchronized void stepExec() throws IOException {
      this.sendmsg.clear();
      this.sendmsg.putInt(OPCODE_STEP);
      this.sendmsg.putInt(0);
      this.sendmsg.putInt(0);
      this.sendmsg.putInt(0);
      this.sendmsg.putInt(0);
      this.sendmsg.flip();
      this.channel.write(this.sendmsg);
   }

   public synchronized void nextExec()
     throws IOException {
      this.sendmsg.clear();
      this.sendmsg.putInt(OPCODE_NEXT);
      this.sendmsg.putInt(0);
      this.sendmsg.putInt(0);
      this.sendmsg.putInt(0);
      this.sendmsg.putInt(0);
      this.sendmsg.flip();
      this.channel.write(this.sendmsg);
   }

   public synchronized void continueExec() throws IOException {
      this.sendmsg.clear();
      this.sendmsg.putInt(OPCODE_CONT);
      this.sendmsg.putInt(0);
      this.sendmsg.putInt(0);
      this.sendmsg.putInt(0);
      this.sendmsg.putInt(0);
      this.sendmsg.flip();
      this.channel.write(this.sendmsg);
   }

   /**
    * Marks the connection inactive before sending QUIT, so isActive returns false even while the
    * reader thread is still running.
    */
   public synchronized void terminateExec()
     throws IOException {
      this.active = false;
      this.sendmsg.clear();
      this.sendmsg.putInt(OPCODE_QUIT);
      this.sendmsg.putInt(0);
      this.sendmsg.putInt(0);
      this.sendmsg.putInt(0);
      this.sendmsg.putInt(0);
      this.sendmsg.flip();
      this.channel.write(this.sendmsg);
   }

   /**
    * The breakpoint id goes in the CONDITION slot, uid and line go in UID and LINE, and the
    * condition's byte count goes in LENGTH. A null condition sends length zero and no payload.
    */
   public synchronized void setBreakPoint(int uid, int line, int bpuid,
     String cond)
     throws IOException {
      byte[]  data = (cond == null ? new byte[0] : cond.getBytes("UTF-8"));

      this.sendmsg.clear();
      this.sendmsg.putInt(OPCODE_SET_BP);
      this.sendmsg.putInt(bpuid);
      this.sendmsg.putInt(uid);
      this.sendmsg.putInt(line);
      this.sendmsg.putInt(data.length);
      this.sendmsg.flip();
      this.channel.write(this.sendmsg);

      if (data.length != 0) {
         // the condition text goes out in its own buffer, grown if needed
         if (this.senddata.capacity() < data.length) {
            // The replacement buffer takes the connection's byte order, like the one it replaces.
            this.senddata = ByteBuffer.allocate(data.length);
            this.senddata.order(this.endian);
         }
         this.senddata.clear();
         this.senddata.put(data);
         this.senddata.flip();
         this.channel.write(this.senddata);
      }
   }

   /**
    * The breakpoint id travels in the CONDITION slot, and only the opcode tells enabling from
    * disabling.
    */
   public synchronized void enableBreakPoint(int uid, boolean enable)
     throws IOException {
      this.sendmsg.clear();
      this.sendmsg.putInt((enable ? OPCODE_ENABLE_BP : OPCODE_DISABLE_BP));
      this.sendmsg.putInt(uid);
      this.sendmsg.putInt(0);
      this.sendmsg.putInt(0);
      this.sendmsg.putInt(0);
      this.sendmsg.flip();
      this.channel.write(this.sendmsg);
   }

   public synchronized void requestFrames()
     throws IOException {
      this.sendmsg.clear();
      this.sendmsg.putInt(OPCODE_REQ_FRAMES);
      this.sendmsg.putInt(0);
      this.sendmsg.putInt(0);
      this.sendmsg.putInt(0);
      this.sendmsg.putInt(0);
      this.sendmsg.flip();
      this.channel.write(this.sendmsg);
   }

   /**
    * The frame number is sent in the UID slot.
    */
   public synchronized void requestLocals(int frame) throws IOException {
      this.sendmsg.clear();
      this.sendmsg.putInt(OPCODE_REQ_LOCALS);
      this.sendmsg.putInt(0);
      this.sendmsg.putInt(frame);
      this.sendmsg.putInt(0);
      this.sendmsg.putInt(0);
      this.sendmsg.flip();
      this.channel.write(this.sendmsg);
   }

   /**
    * As in requestLocals, the frame number goes in the UID slot.
    */
   public synchronized void requestGlobals(int frame) throws IOException {
      this.sendmsg.clear();
      this.sendmsg.putInt(OPCODE_REQ_GLOBALS);
      this.sendmsg.putInt(0);
      this.sendmsg.putInt(frame);
      this.sendmsg.putInt(0);
      this.sendmsg.putInt(0);
      this.sendmsg.flip();
      this.channel.write(this.sendmsg);
   }

   /**
    * The reference number is sent in the UID slot, and all other fields after the opcode are zero.
    */
   public synchronized void requestContents(int refno) throws IOException {
     this.sendmsg.clear();
     this.sendmsg.putInt(OPCODE_REQ_CONTENTS);
     this.sendmsg.putInt(0);
     this.sendmsg.putInt(refno);
     this.sendmsg.putInt(0);
     this.sendmsg.putInt(0);
     this.sendmsg.flip();
     this.channel.write(this.sendmsg);
   }
}
