// Does the host's part: feeds standard input to the converter, with the known tests named in the
// arguments, and prints the uncaptured output and the tree.
import com.intellij.execution.process.ProcessOutputType;
import com.intellij.execution.testframework.TestConsoleProperties;
import com.intellij.execution.testframework.sm.runner.GeneralTestEventsProcessor;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.jetbrains.cidr.execution.testing.google.CidrGoogleOutputToGeneralTestEventsConverter;
import com.jetbrains.cidr.execution.testing.google.CidrGoogleTestLinker;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class GoogleTestTreeExample {
  public static void main(String[] args) throws IOException {
    // Each argument is one known test name, such as "Math.Adds". A name the parser cannot read,
    // such as an empty argument, gives null and is left out.
    List<CidrGoogleTestLinker> linkers = new ArrayList<>();
    for (String knownTest : args) {
      CidrGoogleTestLinker linker = CidrGoogleTestLinker.parseTestOut(knownTest);
      if (linker != null) linkers.add(linker);
    }
    SMTestProxy.SMRootTestProxy root = new SMTestProxy.SMRootTestProxy();
    CidrGoogleOutputToGeneralTestEventsConverter converter = new CidrGoogleOutputToGeneralTestEventsConverter(
      "GoogleTest", new TestConsoleProperties(), new SMTRunnerConsoleView(root), linkers, "example");
    // The processor must be set before onStartTesting, which hands getProcessor() to
    // setupTestTree; the tree then grows under root.
    converter.setProcessor(new GeneralTestEventsProcessor(root));
    converter.onStartTesting();

    Reader in = new InputStreamReader(System.in, StandardCharsets.UTF_8);
    char[] chunk = new char[8192];
    // read returns -1 at the end of input, which ends the loop. A chunk of up to 8192 chars may
    // stop mid-line, and joining the pieces into lines is left to the converter.
    for (int length; (length = in.read(chunk)) >= 0; ) {
      converter.process(new String(chunk, 0, length), ProcessOutputType.STDOUT);
    }
    // Input may end without a newline; this hands on the leftover text, with exit code 0.
    converter.flushBufferOnProcessTermination(0);

    print(root, "");
  }

  // The root's output is the uncaptured one; stdout lines follow "| ", stderr lines "! ".
  private static void print(SMTestProxy node, String indent) {
    Long duration = node.getDuration();
    // A null duration prints no ms column, as in "Math  FAILED".
    System.out.println(indent + node.getName() + "  " + node.getState() + (duration == null ? "" : "  " + duration + " ms"));
    printLines(node.getOutput(), indent + "| ");
    printLines(node.getErrorOutput(), indent + "! ");
    for (SMTestProxy child : node.getChildren()) {
      print(child, indent + "  ");
    }
  }

  private static void printLines(String text, String prefix) {
    // split drops trailing empty strings and blank lines are skipped, so empty output prints
    // nothing, and "a\n\nb\n" prints only "| a" and "| b".
    for (String line : text.split("\n")) {
      if (!line.isBlank()) System.out.println(prefix + line);
    }
  }
}
