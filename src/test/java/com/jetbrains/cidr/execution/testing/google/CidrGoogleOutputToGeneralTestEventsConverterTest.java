/*
 * Runs the Google Test converter end to end against the host's results tree. start builds linkers
 * from known test names, creates the converter and starts it. out feeds stdout text, and node
 * walks the tree by child names. Each test feeds Google Test output and then checks node states,
 * durations and where captured output landed. Other tests check the tree built from known names
 * before any run, the stateful tagging done by parse, and what happens after the summary line and
 * after the process ends.
 */
package com.jetbrains.cidr.execution.testing.google;

import com.intellij.execution.process.ProcessOutputType;
import com.intellij.execution.testframework.TestConsoleProperties;
import com.intellij.execution.testframework.sm.runner.GeneralTestEventsProcessor;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.jetbrains.cidr.execution.testing.CidrFromTagInLineToGeneralTestEventsConverter.Attr;
import com.jetbrains.cidr.execution.testing.google.CidrGoogleOutputToGeneralTestEventsConverter.Tag;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static com.intellij.execution.testframework.sm.runner.SMTestProxy.State.*;
import static org.junit.Assert.*;

public class CidrGoogleOutputToGeneralTestEventsConverterTest {
  private final SMTestProxy.SMRootTestProxy myRoot = new SMTestProxy.SMRootTestProxy();
  private CidrGoogleOutputToGeneralTestEventsConverter myConverter;

  /**
   * The processor is set before onStartTesting, because setupTestTree receives getProcessor().
   */
  private void start(String... knownTests) {
    List<CidrGoogleTestLinker> linkers = new ArrayList<>();
    for (String name : knownTests) linkers.add(CidrGoogleTestLinker.parseTestOut(name));
    myConverter = new CidrGoogleOutputToGeneralTestEventsConverter(
      "GoogleTest", new TestConsoleProperties(), new SMTRunnerConsoleView(myRoot), linkers, "sample");
    myConverter.setProcessor(new GeneralTestEventsProcessor(myRoot));
    myConverter.onStartTesting();
  }

  private void out(String text) {
    myConverter.process(text, ProcessOutputType.STDOUT);
  }

  private SMTestProxy node(String... path) {
    SMTestProxy node = myRoot;
    for (String name : path) {
      // The first child with that name is taken. A missing name throws NoSuchElementException,
      // which fails the test.
      node = node.getChildren().stream().filter(child -> child.getName().equals(name)).findFirst().orElseThrow();
    }
    return node;
  }

  @Test
  public void runGrowsTestTree() {
    start();
    out("[----------] 3 tests from Math\n[ RUN      ] Math.Adds\n[       OK ] Math.Adds (1,234 ms)\n" +
        "[ RUN      ] Math.Fails\n[  FAILED  ] Math.Fails (2 ms)\n[ RUN      ] Math.Skips\n[  SKIPPED ] Math.Skips (0 ms)\n" +
        "[----------] 3 tests from Math (1236 ms total)\n");
    // "1,234 ms" is read as 1234. Math shows failed because its child Fails failed, and Skips
    // shows ignored.
    assertEquals(PASSED, node("Math", "Adds").getState());
    assertEquals(Long.valueOf(1234), node("Math", "Adds").getDuration());
    assertEquals(FAILED, node("Math", "Fails").getState());
    assertEquals(IGNORED, node("Math", "Skips").getState());
    assertEquals(FAILED, node("Math").getState());
  }

  @Test
  public void outputGoesWhereItBelongs() {
    start();
    // Text before any suite, here "Running main()...", should land in the root's output.
    // "computing", printed while Fails is open, belongs to that test.
    out("Running main() from gtest_main.cc\n[----------] 2 tests from Math\n[ RUN      ] Math.Fails\ncomputing\n");
    // Stderr that arrives while Fails is open goes to that test's error output.
    myConverter.process("warning on stderr\n", ProcessOutputType.STDERR);
    out("[  FAILED  ] Math.Fails (0 ms)\n[ RUN      ] Math.NoNewline\npartial line[       OK ] Math.NoNewline (0 ms)\n");
    assertEquals("computing\n", node("Math", "Fails").getOutput());
    assertEquals("warning on stderr\n", node("Math", "Fails").getErrorOutput());
    // "partial line" runs into the OK tag on the same line, and the expected output shows it as
    // its own line ending in "\n".
    assertEquals("partial line\n", node("Math", "NoNewline").getOutput());
    assertEquals(PASSED, node("Math", "NoNewline").getState());
    out("[----------] 2 tests from Math (0 ms total)\n[----------] 2 tests from Math (0 ms total)\nafter\n");
    // A repeated suite-end line adds nothing to the root's output, while text after the suite,
    // "after", lands there.
    assertEquals("Running main() from gtest_main.cc\nafter\n", myRoot.getOutput());
  }

  @Test
  public void typedAndValueParameterizedTests() {
    start();
    out("[----------] 1 test from Typed/0, where TypeParam = int\n[ RUN      ] Typed/0.IsSmall\n" +
        "[       OK ] Typed/0.IsSmall (0 ms)\n[----------] 1 test from Typed/0 (0 ms total)\n" +
        "[----------] 1 test from Words/Param\n[ RUN      ] Words/Param.Short/1\n" +
        "[  FAILED  ] Words/Param.Short/1, where GetParam() = long\nword (7 ms)\n[----------] 1 test from Words/Param (7 ms total)\n");
    // A typed suite line "Typed/0, where ..." nests as Typed, then "0, where TypeParam = int" (the
    // order name), then IsSmall.
    assertEquals(PASSED, node("Typed", "0, where TypeParam = int", "IsSmall").getState());
    // The FAILED line ending in ", where ..." continues on the next line, "word (7 ms)". That line
    // supplies the duration 7 and is not counted as output.
    assertEquals(FAILED, node("Words/Param", "Short/1").getState());
    assertEquals(Long.valueOf(7), node("Words/Param", "Short/1").getDuration());
    assertEquals("", node("Words/Param", "Short/1").getOutput());
  }

  @Test
  public void knownTestsBuildTreeBeforeRun() {
    // Known tests build the tree before any output. A DISABLED_ test or suite is ignored, and so
    // is a name reached through "/DISABLED_". Off, whose only known test is disabled, is ignored
    // too.
    start("Math.Adds", "Math.DISABLED_Later", "DISABLED_Old.Thing", "Inst/DISABLED_P.T", "Off.DISABLED_A");
    assertFalse(node("Math").isIgnored());
    assertTrue(node("Math", "DISABLED_Later").isIgnored());
    assertTrue(node("DISABLED_Old", "Thing").isIgnored());
    assertTrue(node("Inst/DISABLED_P", "T").isIgnored());
    assertTrue(node("Off").isIgnored());
    out("[----------] 1 test from Math\n[ RUN      ] Math.Adds\n[       OK ] Math.Adds (0 ms)\n");
    // The run reuses the prebuilt Adds node instead of adding one, so Math keeps Adds and
    // DISABLED_Later.
    assertEquals(2, node("Math").getChildren().size());
    assertEquals(PASSED, node("Math", "Adds").getState());
  }

  @Test
  public void parseReadsEachTagOnlyWhereItMayStand() {
    start();
    assertEquals(Tag.INFO, myConverter.parse("[       OK ] Math.Adds (0 ms)\n").getTag());
    // parse keeps state: "word (0 ms)" is only INFO here because no multiline failure is open.
    assertEquals(Tag.INFO, myConverter.parse("word (0 ms)\n").getTag());
    assertEquals("Math.Adds", myConverter.parse("[ RUN      ] Math.Adds\n").getAttr(Attr.NAME));
    assertEquals("3 ms", myConverter.parse("[       OK ] Math.Adds (3 ms)\n").getAttr(Attr.TIME));
    // The result is discarded; this line only opens W/P.S/1, so the FAILED line after it starts a
    // multiline end.
    myConverter.parse("[ RUN      ] W/P.S/1\n");
    assertEquals(Tag.TEST_END_FAILED_MULTILINE_START, myConverter.parse("[  FAILED  ] W/P.S/1, where GetParam() = a\n").getTag());
    assertEquals(Tag.TEST_END_FAILED_MULTILINE_END, myConverter.parse("b (3 ms)\n").getTag());
    // Before the "[==========]" summary a PASSED line is INFO; after it, the same line is
    // FINAL_STATUS. TIME keeps its unit, as in "5 ms".
    assertEquals(Tag.INFO, myConverter.parse("[  PASSED  ] 1 test.\n").getTag());
    assertEquals("5 ms", myConverter.parse("[==========] 2 tests from 1 test suite ran. (5 ms total)\n").getAttr(Attr.TIME));
    assertEquals(Tag.FINAL_STATUS, myConverter.parse("[  PASSED  ] 1 test.\n").getTag());
    assertEquals("plain\n", myConverter.parse("plain\n").getAttr(Attr.MESSAGE));
  }

  @Test
  public void summaryClosesOpenNodesAndOpensNoMore() {
    start();
    out("[----------] 1 test from Math\n[ RUN      ] Math.Adds\n" +
        "[==========] 1 test from 1 test suite ran. (0 ms total)\n[ RUN      ] Math.Late\n");
    assertEquals(PASSED, node("Math").getState());
    assertEquals(PASSED, node("Math", "Adds").getState());
    assertEquals(1, node("Math").getChildren().size());
  }

  @Test
  public void processEndHandsOnLastLineAndClosesNoMore() {
    start();
    out("[----------] 1 test from Math\n[ RUN      ] Math.Adds\nno newline");
    // The flush hands "no newline" on as is. The OK line that follows is not processed, so Adds
    // stays RUNNING.
    myConverter.flushBufferOnProcessTermination(1);
    out("[       OK ] Math.Adds (0 ms)\n");
    assertEquals("no newline", node("Math", "Adds").getOutput());
    assertEquals(RUNNING, node("Math", "Adds").getState());
  }
}
