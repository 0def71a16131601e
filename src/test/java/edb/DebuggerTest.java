/*
 * Drives the single edb instance that Gui starts for the whole test JVM as a user would, clicking
 * its menus and toolbar buttons on the event thread, and plays the debug target at the other end
 * of the socket with Target. Each check either waits through waitFor for a view to reach a state
 * (the status line, the source list, the frame list, the variable tree, a dialog) or reads edb's
 * next message of one opcode with Target.expect, which skips any other messages in between.
 * Sessions made by one test stay in the shared window, so most tests take their own session from
 * current() right after it appears. The two tests that change shared settings put them back in a
 * finally block.
 */
package edb;

import static edb.Gui.*;
import static edb.Target.*;
import static java.nio.ByteOrder.BIG_ENDIAN;
import static javax.swing.JOptionPane.CANCEL_OPTION;
import static javax.swing.JOptionPane.OK_OPTION;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.junit.Test;

/** One test a job, driving edb through its menus and toolbar with a target at the other end. */
public class DebuggerTest {
   /**
    * The path the target reports for its context, treated as a path edb cannot read, so edb asks
    * the target for the text with REQ_CONTENTS; TITLE is the title edb is expected to give such a
    * remote context, the path with "(remote)" appended.
    */
   static final String PATH = "/remote/t.elf", TITLE = PATH + "(remote)";
   /** Longer than the connection's first data buffer, so reading it grows the buffer. */
   static final String TEXT = "x = 1\ny = \"a string longer than the first buffer\"\ncall f\nprint x\n";

   @Test
   public void usageIsPrintedForHelpAndUnknownArguments() throws Exception {
      // Help and an unknown argument are both expected to print the usage, and run asserts exit
      // status 0 for each, so an unknown argument is not expected to give an error exit status.
      assertTrue(run("-help").startsWith("usage: edb [options]"));
      String out = run("-bogus");
      assertTrue(out, out.startsWith("Unknown argument<-bogus>") && out.contains("usage: edb"));
   }

   /**
    * Starts edb in a separate JVM from the compiled classes under target/classes, apart from the
    * shared instance of Gui, with stderr merged into the output. The output is read to its end
    * before waitFor, so the child cannot stall on a full pipe while the test waits for it.
    */
   private static String run(String arg) throws Exception {
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
         "target/classes", "edb.Edb", arg).redirectErrorStream(true).start();
      String out = new String(p.getInputStream().readAllBytes());
      assertEquals(0, p.waitFor());
      return out;
   }

   @Test
   public void theStartScriptRunsToItsEndAndClosingEverySessionEmptiesTheWindow() {
      // Takes the first listed session as the one for the start script; the wait ends once that
      // script has stopped in demo.elf with row index 1 selected in its source list.
      DSession s = sessions().get(0);
      waitFor("the script to stop at its first statement", () -> s.getCurrentContext() != null
         && s.getCurrentContext().getTitle().equals("demo.elf") && source(s).getSelectedIndex() == 1);
      // Another test may have left a different session current, so the script's session is chosen
      // through the Sessions menu before Continue acts on it.
      menu("Sessions", s.getName());
      waitFor("the script's session", () -> window.getCurrentSession() == s);
      button("Continue");
      waitFor("the end of the script", () -> status(s).equals("Session terminated."));
      // Console Output gathers what the script prints and Log Output what it sends as log
      // messages, each log line starting with a bracketed place that ends in "]", as
      // messagesGoToTheLogAndTheStatusLine shows.
      assertTrue(output("Console Output").contains("hello, edb\n"));
      assertTrue(output("Console Output").contains("done after 2 of 2 greetings"));
      assertTrue(output("Log Output").contains("] greeted 2"));

      // Closes the current session until none is left. c is copied to closing because a lambda can
      // only capture an effectively final variable. A session that asks first shows Confirm Close,
      // so the first wait ends on either the current session changing or that dialog appearing,
      // and a shown dialog is answered OK before waiting again.
      for (DSession c; (c = current()) != null; ) {
         DSession closing = c;
         menu("File", "Close Session");
         waitFor("the session to close", () ->
            window.getCurrentSession() != closing || dialog("Confirm Close") != null);
         if (edt(() -> dialog("Confirm Close") != null)) {
            answer("Confirm Close", null, OK_OPTION);
            waitFor("the session to close", () -> window.getCurrentSession() != closing);
         }
      }
      // With no session left, the frame title loses the " - name" part that a current session
      // adds, as in "edb - Session 900".
      assertTrue(sessions().isEmpty());
      assertEquals("edb", edt(() -> window.getView().getTitle()));
   }

   @Test
   public void newSessionRunsTheCommandAndRestartRunsItAgainInTheSameSession() {
      List<DSession> before = sessions();
      // The New Session dialog takes the command to run; stubs/demo.elf starts another run of the
      // demo script, and its new session becomes current.
      menu("File", "New Session");
      answer("New Session", "stubs/demo.elf", OK_OPTION);
      waitFor("the new session", () -> !before.contains(window.getCurrentSession()));
      DSession s = current();
      waitFor("the script to stop", () -> status(s).equals("Stopped."));
      menu("Debug", "Terminate");
      waitFor("the end of the run", () -> status(s).equals("Session terminated."));
      // Restart reruns the command in the same session rather than adding one, so the count stays
      // one above the count before, and the closing Terminate ends the rerun so it does not stay
      // stopped.
      button("Restart");
      waitFor("the new run to stop", () -> status(s).equals("Stopped."));
      assertSame(s, current());
      assertEquals(before.size() + 1, sessions().size());
      menu("Debug", "Terminate");
   }

   @Test
   public void aTargetGetsASessionAndATargetWithItsIdJoinsIt() throws Exception {
      // A target whose INIT carries uid 900 gets a session with ID 900, titled "edb - Session
      // 900".
      try (Target first = new Target(BIG_ENDIAN, 900)) {
         waitFor("session 900", () -> window.getCurrentSession() != null
            && window.getCurrentSession().getID() == 900);
         DSession s = current();
         assertEquals("edb - Session 900", edt(() -> window.getView().getTitle()));
         int count = sessions().size();
         // A second target with the same uid joins that session instead of adding one: edb sends
         // QUIT to the first target and the second one's stop shows in the same session. expect
         // waits at most the 20-second socket timeout Target sets, so a missing QUIT fails by
         // timing out.
         try (Target second = new Target(BIG_ENDIAN, 900)) {
            first.expect(QUIT);
            second.stopAt(PATH, TEXT, 0);
            assertSame(s, current());
            assertEquals(count, sessions().size());
            // Restart on a session that a target started asks for confirmation and then reports
            // that the session can not be rerun.
            button("Restart");
            answer("Confirm Restart", null, OK_OPTION);
            assertTrue(answer("Message", null, OK_OPTION).contains("can not be rerun"));
         }
      }
   }

   @Test
   public void aStopShowsTheSourceAndCurrentLineAndAsksForTheFrames() throws Exception {
      try (Target t = attach(BIG_ENDIAN)) {
         DSession s = current();
         t.send(CONTEXT, 0, 1, 0, PATH);
         assertEquals(1, t.expect(REQ_CONTENTS)[1]);
         t.send(CONTENTS, 0, 1, 0, TEXT);
         t.send(LOC, 0, 1, 2, null);
         t.expect(REQ_FRAMES);
         waitFor("line 3 to be current", () -> source(s).getSelectedIndex() == 2);
         assertEquals(Arrays.asList(TEXT.split("\n")), edt(() -> rows(source(s))));
         assertEquals(TITLE, edt(() -> s.getCurrentContext().getTitle()));
         assertEquals("Stopped.", status(s));
         XSplitPane view = (XSplitPane) s.getView();
         // The location is read back after setting it, since the split pane may adjust the
         // requested value; that location is expected under view.divider in the preferences node
         // of the edb package.
         int moved = edt(() -> {
            view.setDividerLocation(view.getDividerLocation() + 10);
            return view.getDividerLocation();
         });
         assertEquals(moved, Preferences.userNodeForPackage(XSplitPane.class).getInt("view.divider", -1));
      }
   }

   @Test
   public void framesListTheStackAndAChosenFrameShowsItsVariables() throws Exception {
      try (Target t = attach(BIG_ENDIAN)) {
         DSession s = current();
         t.stopAt(PATH, TEXT, 2);
         t.send(FRAMES, 0, 0, 0, "<stack><frame depth=\"0\" elf=\"0\" context=\"1\" line=\"2\">f"
            + "</frame><frame depth=\"1\" elf=\"0\" context=\"1\" line=\"0\">main</frame></stack>");
         assertEquals(0, t.expect(REQ_LOCALS)[1]);
         assertEquals(0, t.expect(REQ_GLOBALS)[1]);
         FrameList frames = edt(() -> find(s.getView(), FrameList.class, x -> true));
         assertEquals(Arrays.asList("0: f in " + TITLE + ":3", "1: main in " + TITLE + ":1"),
            edt(() -> rows(frames)));
         t.send(LOCALS, 0, 0, 0, "<variables><var name=\"y\"><string>a</string></var></variables>");
         t.send(GLOBALS, 0, 0, 0, "<variables><var name=\"x\"><int>1</int></var><var name=\"f\">"
            + "<mproc context=\"1\" line=\"4\">f</mproc></var></variables>");
         waitFor("the variables", () -> variables(s).containsAll(Arrays.asList(
            "y: \"a\"", "x: 1", "f: <f in " + TITLE + "@5>")));
         // A later LOCALS replaces the shown locals: first a list value, then an object of type T
         // whose field z must appear as a child node, which variables finds because it walks the
         // whole tree.
         t.send(LOCALS, 0, 0, 0,
            "<variables><var name=\"y\"><list><int>1</int></list></var></variables>");
         t.send(LOCALS, 0, 0, 0, "<variables><var name=\"y\"><object type=\"T\">"
            + "<var name=\"z\"><int>2</int></var></object></var></variables>");
         waitFor("the object's field", () -> variables(s).contains("z: 2"));
         // Choosing frame 1 in the list makes edb ask for the locals of depth 1.
         edt(() -> { frames.setSelectedIndex(1); return null; });
         assertEquals(1, t.expect(REQ_LOCALS)[1]);
      }
   }

   @Test
   public void runCommandsSendTheirOpcodes() throws Exception {
      try (Target t = attach(BIG_ENDIAN)) {
         DSession s = current();
         // Each run command is a bare message with its own opcode; expect times out if that opcode
         // never comes, and Terminate also leaves the session inactive.
         t.stopAt(PATH, TEXT, 0);
         button("Continue");
         t.expect(CONT);
         button("Step Into");
         t.expect(STEP);
         button("Step Over");
         t.expect(NEXT);
         button("Pause");
         t.expect(PAUSE);
         menu("Debug", "Terminate");
         t.expect(QUIT);
         assertFalse(edt(s::isActive));
      }
   }

   @Test
   public void toCursorRunsToTheChosenLineOnce() throws Exception {
      try (Target t = attach(BIG_ENDIAN)) {
         DSession s = current();
         t.stopAt(PATH, TEXT, 0);
         // Row index 3 is the fourth line, "print x"; To Cursor sets a breakpoint there in context
         // 1 under an id edb chooses, enables it and continues.
         edt(() -> { source(s).setSelectedIndex(3); return null; });
         button("To Cursor");
         int[] bp = t.expect(SET_BP);
         assertArrayEquals(new int[] {bp[0], 1, 3}, bp);
         assertEquals(bp[0], t.expect(ENABLE_BP)[0]);
         t.expect(CONT);
         // Once the target reports the hit, edb disables that breakpoint, so it fires only once,
         // and the stop shows as a plain "Stopped." rather than "Breakpoint hit.".
         t.send(HIT_BP, bp[0], 1, 3, null);
         assertEquals(bp[0], t.expect(DISABLE_BP)[0]);
         assertEquals("Stopped.", status(s));
      }
   }

   @Test
   public void breakpointsAreSetDisabledEnabledAndRemovedAtTheChosenLine() throws Exception {
      try (Target t = attach(BIG_ENDIAN)) {
         DSession s = current();
         t.stopAt(PATH, TEXT, 0);
         edt(() -> { source(s).setSelectedIndex(2); return null; });
         button("Add Breakpoint");
         // The first breakpoint of this new session is expected to get id 42 and the next 43. A
         // plain breakpoint sends empty data and a conditional one its condition as UTF-8 text,
         // which the non-ASCII characters check.
         assertArrayEquals(new int[] {42, 1, 2}, t.expect(SET_BP));
         assertEquals("", t.data);
         Icon enabled = edt(() -> cell(source(s), 2).getIcon());
         menu("Debug", "Add Conditional Breakpoint");
         answer("New Conditional Breakpoint", "name == \"Grüße\"", OK_OPTION);
         assertArrayEquals(new int[] {43, 1, 2}, t.expect(SET_BP));
         assertEquals("name == \"Grüße\"", t.data);
         // Disable, Enable and Remove at the line act on breakpoint 42 here, and Remove is
         // expected to reach the target as another DISABLE_BP for 42.
         menu("Debug", "Disable Breakpoint");
         assertEquals(42, t.expect(DISABLE_BP)[0]);
         menu("Debug", "Enable Breakpoint");
         assertEquals(42, t.expect(ENABLE_BP)[0]);
         menu("Debug", "Disable Breakpoint");
         assertEquals(42, t.expect(DISABLE_BP)[0]);
         menu("Debug", "Remove Breakpoint");
         assertEquals(42, t.expect(DISABLE_BP)[0]);
         // 43 is left and still enabled, so the line draws as one enabled breakpoint
         assertSame(enabled, edt(() -> cell(source(s), 2).getIcon()));
         // A hit on the remaining breakpoint 43 shows "Breakpoint hit." in the status line, unlike
         // the stop of To Cursor.
         t.send(HIT_BP, 43, 1, 2, null);
         waitFor("the hit to show", () -> status(s).equals("Breakpoint hit."));
      }
   }

   @Test
   public void breakpointsInAnOpenedFileAreSentWhenTheTargetReportsIt() throws Exception {
      // A readable local file holding the four lines of TEXT, written under the build directory;
      // its absolute path is what the target reports later.
      File f = new File("target/opened.elf").getAbsoluteFile();
      Files.write(f.toPath(), TEXT.getBytes(StandardCharsets.UTF_8));
      try (Target t = attach(BIG_ENDIAN)) {
         DSession s = current();
         menu("File", "Open Context");
         // Open Context shows a file chooser titled Open, and the file is chosen and approved on
         // the event thread as a click on its Open button would do.
         waitFor("the file chooser", () -> dialog("Open") != null);
         edt(() -> {
            JFileChooser chooser = find(dialog("Open"), JFileChooser.class, x -> true);
            chooser.setSelectedFile(f);
            chooser.approveSelection();
            return null;
         });
         // TEXT ends with a newline, yet the list is expected to hold 4 rows, one per line, so the
         // trailing newline adds no row.
         waitFor("the file", () -> s.getCurrentContext() != null && source(s).getModel().getSize() == 4);
         edt(() -> { source(s).setSelectedIndex(1); return null; });
         button("Add Breakpoint");
         // A breakpoint set before the target knows the file is still sent at once; its fields are
         // not checked here.
         t.expect(SET_BP);
         t.send(CONTEXT, 0, 5, 0, f.getPath());
         assertArrayEquals(new int[] {42, 5, 1}, t.expect(SET_BP));
      }
   }

   @Test
   public void messagesGoToTheLogAndTheStatusLine() throws Exception {
      try (Target t = attach(BIG_ENDIAN)) {
         DSession s = current();
         t.stopAt(PATH, TEXT, 0);
         t.send(MESSAGE, 0, 1, 3, "checkpoint reached");
         // The status line and the log show a message as "[title:line] text" with the line as
         // sent, 3, not one higher as in frame rows.
         String line = "[" + TITLE + ":3] checkpoint reached";
         waitFor("the message", () -> status(s).equals(line));
         menu("Debug", "Show Log");
         waitFor("the log window", () -> dialog("Log Output") != null);
         assertTrue(output("Log Output").contains(line + "\n"));
      }
   }

   @Test
   public void targetErrorsAndAnEndedStreamAreReported() throws Exception {
      // No try-with-resources here: the connection is dropped without FINI, which close would
      // send.
      Target t = attach(BIG_ENDIAN);
      DSession s = current();
      t.stopAt(PATH, TEXT, 0);
      t.send(ERROR, 0, 1, 3, "undefined name z");
      // An ERROR message shows its text in an Error dialog and selects its line in the source
      // list, here row index 3.
      assertEquals("undefined name z", answer("Error", null, OK_OPTION));
      assertEquals(3, (int) edt(() -> source(s).getSelectedIndex()));
      // Closing the socket without FINI is reported as an ended stream and terminates the session.
      t.drop();
      assertEquals("Message stream terminated.", answer("Error", null, OK_OPTION));
      waitFor("the end of the session", () -> status(s).equals("Session terminated."));
   }

   @Test
   public void theSessionsMenuSwitchesTheShownSession() throws Exception {
      // With two targets attached the second session is current; choosing the first from the
      // Sessions menu shows its view and sets the frame title to "edb - " and its name.
      try (Target a = attach(BIG_ENDIAN)) {
         DSession first = current();
         try (Target b = attach(BIG_ENDIAN)) {
            menu("Sessions", first.getName());
            waitFor("the first session", () -> window.getCurrentSession() == first
               && first.getView().isShowing());
            assertEquals("edb - " + first.getName(), edt(() -> window.getView().getTitle()));
         }
      }
   }

   @Test
   public void theScriptToolOptionIsSavedAndUsedByNewSession() {
      // Removing the saved value makes the dialog show the default tool, elf, and the finally
      // block removes it again, so no later test or run sees mytool.
      Preferences.userNodeForPackage(Options.class).remove(Options.EXEC_TOOL);
      try {
         menu("File", "Options");
         waitFor("the options", () -> dialog("Options") != null);
         JTextField tool = edt(() -> find(dialog("Options"), JTextField.class, x -> true));
         assertEquals("elf", edt(tool::getText));
         edt(() -> {
            tool.setText("mytool");
            // doClick(0) presses OK at once, which is expected to save the field so that
            // Options.get returns it.
            find(dialog("Options"), JButton.class, b -> b.getText().equals("OK")).doClick(0);
            return null;
         });
         assertEquals("mytool", Options.get(Options.EXEC_TOOL));
         menu("File", "New Session");
         // The New Session prompt names the configured tool; Cancel answers it without a command.
         assertTrue(answer("New Session", null, CANCEL_OPTION).startsWith("Enter the mytool command"));
      } finally {
         Preferences.userNodeForPackage(Options.class).remove(Options.EXEC_TOOL);
      }
   }

   @Test
   public void logsKeepOnlyTheNewestCharactersUpToTheCap() throws Exception {
      String saved = ExecLog.getConfigParam(ExecLog.MAXCOUNT);
      try {
         // A value that is not a number is expected to be refused, leaving the cap at 10.
         ExecLog.setConfigParam(ExecLog.MAXCOUNT, "10");
         ExecLog.setConfigParam(ExecLog.MAXCOUNT, "ten");
         assertEquals("10", ExecLog.getConfigParam(ExecLog.MAXCOUNT));
         ExecLog log = new ExecLog();
         log.println("0123456789");
         log.println("abc");
         // The cap counts characters, newlines included: the two lines add 11 and 4, 15 in all, so
         // the oldest 5, "01234", go and the newest 10 remain.
         assertEquals("56789\nabc\n", log.getText(0, log.getLength()));
      } finally {
         // Restores the cap read before the test, as it is a setting of the class that the running
         // edb shares.
         ExecLog.setConfigParam(ExecLog.MAXCOUNT, saved);
      }
   }

   @Test
   public void helpShowsItsPage() {
      menu("Help", "Help");
      // The Help dialog is shown and its text pane holds the help page, recognised by a word it
      // contains.
      waitFor("the help page", () -> dialog("Help") != null
         && find(dialog("Help"), JTextPane.class, x -> true).getText().contains("Attaching"));
   }
}
