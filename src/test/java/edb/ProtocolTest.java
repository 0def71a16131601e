/*
 * Checks the DConnection protocol in two ways. One hands INIT bytes to a new DConnection over a
 * local socket pair whose other end, peer, plays the target. The other goes through the running
 * edb of Gui, where a Target sends bad headers or malformed frames and the Error dialog is
 * checked.
 */
package edb;

import static edb.Gui.*;
import static java.nio.ByteOrder.BIG_ENDIAN;
import static java.nio.ByteOrder.LITTLE_ENDIAN;
import static javax.swing.JOptionPane.OK_OPTION;
import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.Test;

/** The rules of the DConnection protocol that every job rests on. */
public class ProtocolTest {
   private SocketChannel peer;

   /** Hands the INIT bytes to a new DConnection over a local socket pair; peer is the target. */
   private DConnection connect(byte[] init, int id) throws IOException {
      // Port 0 binds a free local port, apart from the 2400 that edb listens on. peer's output is
      // shut after INIT, so a short INIT ends at end of stream instead of waiting for more bytes.
      try (ServerSocketChannel server = ServerSocketChannel.open()) {
         server.bind(new InetSocketAddress("localhost", 0));
         peer = SocketChannel.open(server.getLocalAddress());
         peer.write(ByteBuffer.wrap(init));
         peer.shutdownOutput();
         return new DConnection(server.accept(), id);
      }
   }

   /**
    * Five ints in order: the INIT opcode, condition, uid, line and a data length of 0.
    */
   private static byte[] init(ByteOrder order, int uid) {
      return ByteBuffer.allocate(20).order(order).putInt(0x444D).putInt(0).putInt(uid)
         .putInt(0).putInt(0).array();
   }

   @Test
   public void initChoosesTheByteOrderAndMayNameTheSession() throws Exception {
      for (ByteOrder order : new ByteOrder[] {LITTLE_ENDIAN, BIG_ENDIAN}) {
         DConnection c = connect(init(order, 0), 7);
         assertEquals(7, c.getID());
         c.setBreakPoint(3, 4, 42, "x");
         ByteBuffer got = ByteBuffer.allocate(21).order(order);
         while (got.hasRemaining() && peer.read(got) != -1) {
         }
         assertArrayEquals(new int[] {0x4020, 42, 3, 4, 1}, new int[] {got.getInt(0),
            got.getInt(4), got.getInt(8), got.getInt(12), got.getInt(16)});
         assertEquals('x', got.get(20));
         peer.close();
      }
      // A nonzero uid in INIT replaces the id given to the constructor, 5 instead of 7.
      assertEquals(5, connect(init(BIG_ENDIAN, 5), 7).getID());
      peer.close();
   }

   @Test
   public void aBadOrShortInitIsRefused() throws Exception {
      // Twenty zero bytes give opcode 0, refused as invalid; ten bytes end before a full header.
      for (byte[] init : new byte[][] {new byte[20], new byte[10]}) {
         try {
            connect(init, 1);
            fail("accepted " + init.length + " bytes");
         } catch (IOException e) {
            assertEquals(init.length == 20 ? "Invalid INIT message from socket."
               : "Error reading INIT message from socket.", e.getMessage());
         }
         peer.close();
      }
   }

   @Test
   public void aBadHeaderEndsTheSessionWithAnError() throws Exception {
      try (Target t = attach(LITTLE_ENDIAN)) {
         t.sendHeader(0x4999, 0);
         assertEquals("Unexpected opcode in message stream.", answer("Error", null, OK_OPTION));
      }
      try (Target t = attach(BIG_ENDIAN)) {
         t.sendHeader(Target.MESSAGE, -1);
         assertEquals("Invalid message length in message stream.", answer("Error", null, OK_OPTION));
      }
   }

   @Test
   public void malformedFramesAreReportedAndTheSessionGoesOn() throws Exception {
      try (Target t = attach(BIG_ENDIAN)) {
         t.stopAt(DebuggerTest.PATH, DebuggerTest.TEXT, 0);
         t.send(Target.FRAMES, 0, 0, 0, "<stack><frame depth=\"0\"");
         answer("Error", null, OK_OPTION);
         t.send(Target.FRAMES, 0, 0, 0,
            "<stack><frame depth=\"0\" elf=\"0\" context=\"1\" line=\"0\">main</frame></stack>");
         t.expect(Target.REQ_LOCALS);
      }
   }
}
