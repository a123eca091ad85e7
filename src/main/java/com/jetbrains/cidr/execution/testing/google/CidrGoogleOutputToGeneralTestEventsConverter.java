/*
 * Turns Google Test console output, one line at a time, into test tree events. parse matches each
 * line against the Tag patterns, with three flags that allow result lines only where the earlier
 * lines make them possible. processLine then routes any loose text to the current test's output,
 * and opens or closes nodes kept on myTestNameStack and myTestResultStack. setupTestTree can first
 * build the whole tree from linkers without run events, then reset the stacks so the run reuses
 * the same node ids. Once the module end or the process end is seen, no node is opened or closed.
 */
package com.jetbrains.cidr.execution.testing.google;

import com.intellij.execution.process.ProcessOutputType;
import com.intellij.execution.testframework.TestConsoleProperties;
import com.intellij.execution.testframework.sm.runner.GeneralTestEventsProcessor;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.testframework.sm.runner.events.TestIgnoredEvent;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayUtil;
import com.jetbrains.cidr.execution.testing.CidrFromTagInLineToGeneralTestEventsConverter;
import com.jetbrains.cidr.execution.testing.CidrMetaParam;
import com.jetbrains.cidr.execution.testing.CidrTestEventProcessor;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.intellij.lang.annotations.RegExp;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CidrGoogleOutputToGeneralTestEventsConverter extends CidrFromTagInLineToGeneralTestEventsConverter {
  /**
   * Prefix of tree node URLs; getNodeId strips it to get back the node id.
   */
  private static final @NlsSafe String GTEST_LOCATION_PROTOCOL = "gtest://";

  /**
   * Maps each closed node id to that id plus "/reopen:"; getCurrentNodeId follows these links, so
   * a path opened again gets an id that no finished node has.
   */
  @NonNls protected final HashMap<String, String> myRenamedClosedNodeIds = new HashMap<>();

  private final List<CidrGoogleTestLinker> myLinkers;
  private final String myTargetName;

  /**
   * A number whose digits may be split by single characters other than parentheses, so "7",
   * "1,234" and "1 234" all match.
   */
  @RegExp @NonNls private static final String DIGITS = "\\d(?:[^()]?\\d)*";
  /**
   * Elapsed-time suffix; group 1 takes the number and unit, e.g. " (12 ms)\n" and " (12 ms
   * total)\n" both give "12 ms".
   */
  @RegExp @NonNls private static final String TEST_TIME = " [(:](" + DIGITS + " ms)(?: total)?\\)?\n";

  /**
   * parse tries these kinds in declaration order and the first match wins, so the generic INFO
   * banner must stay last.
   */
  enum Tag {
    // initial pure
    MODULE_END("\\[==========] " + DIGITS + " tests? from " + DIGITS + " tests? (?:(?:case|suite)s?)? ran\\." + TEST_TIME),
    MODULE_START("\\[==========] Running " + DIGITS + " tests? from " + DIGITS + " test (?:(?:case|suite)s?)?\\."),

    // named
    SUITE_END ("\\[----------] " + DIGITS + " tests? from (.*)" + TEST_TIME),
    SUITE_START("\\[----------] " + DIGITS + " tests? from (.*)\n"),
    /**
     * Group 1 is the status, 2 the test name and 3 the time: "[       OK ] S.t (3 ms)" gives "OK",
     * "S.t", "3 ms".
     */
    TEST_END("\\[\\s*(OK|FAILED|SKIPPED)\\s*]\\s*(.*)" + TEST_TIME),
    /**
     * A FAILED line for a parameterized test whose parameter text goes on to later lines, so its
     * time suffix arrives on a line of its own.
     */
    TEST_END_FAILED_MULTILINE_START("\\[\\s*FAILED\\s*]\\s*([^, ]*, where GetParam\\(\\) = .*)\n"),
    /**
     * Matches only the time suffix and is tried only after a multi-line FAILED start.
     */
    TEST_END_FAILED_MULTILINE_END(TEST_TIME),
    TEST_START("\\[\\s*RUN\\s*]\\s*(.*)\n"),
    // pure with messages
    SETUP_TEARDOWN("\\[----------] Global test environment (set-up|tear-down)[.]?\n"),
    FILTER_NOTE_PREFIX("Note: Google Test filter = (.*)\n"),

    // report:
    FINAL_STATUS("\\[\\s*(PASSED|FAILED|SKIPPED)\\s*](.*)\n"),
    FINAL_FAILED_REPORT("\\s*" + DIGITS + " FAILED TESTS?\n"),

    // must be the last one
    INFO("\\[(?:----------|==========]) (.*)\n");


    private final Pattern myTagPattern;
    Tag(@RegExp @NotNull String pattern) {
      myTagPattern = Pattern.compile(pattern);
    }
  }

  /**
   * Once set, closeLastNode and the tag-driven ensureOpen do nothing.
   */
  private boolean myFinished = false;
  /**
   * Pending multi-line FAILED result; while set, output is not routed to tests and the test stays
   * open until the next non-INFO line.
   */
  private TagWithAttr<Tag> myLongFail = null;
  /**
   * Set by a RUN line and by module end; cleared by suite and module starts and by a test end, so
   * result lines are only recognised where a test can be ending.
   */
  boolean myCanParse_TEST_END = false;
  boolean myCanParse_TEST_END_FAILED_MULTILINE_END = false;
  /**
   * Lets FINAL_STATUS and FINAL_FAILED_REPORT match only after the module end line.
   */
  boolean myCanParse_FINAL_XXXX = false;

  public CidrGoogleOutputToGeneralTestEventsConverter(@NotNull @NonNls String testFrameworkName,
                                                      @NotNull TestConsoleProperties consoleProperties,
                                                      @NotNull ExecutionConsole console,
                                                      @Nullable List<CidrGoogleTestLinker> linkers,
                                                      @Nullable @NonNls String targetName) {
    super(testFrameworkName, consoleProperties, new CidrTestEventProcessor("gtest"), console);
    myLinkers = linkers;
    myTargetName = targetName;
  }

  /**
   * Builds the expected tree from the linkers in non-run state, so nodes are added with
   * onSuiteTreeNodeAdded instead of started events.
   */
  protected synchronized void setupTestTree(@NotNull GeneralTestEventsProcessor processor) {
    // Without linkers, the tree is built only from the output as tests run.
    if (myLinkers == null || myLinkers.isEmpty()) return;
    for (CidrGoogleTestLinker linker : myLinkers) {
      ensureOpen(processor, linker, false);
    }
    // Building closes nodes, which records renames; clearing them and emptying the stacks without
    // close events lets the run reuse the ids just created.
    myRenamedClosedNodeIds.clear();
    while(!myTestNameStack.isEmpty()) {
      myTestNameStack.pop();
    }
    while(!myTestResultStack.isEmpty()) {
      myTestResultStack.pop();
    }
    processor.onBuildTreeEnded();
    markDisabledAsIgnored(processor, ((SMTRunnerConsoleView)myConsole).getResultsViewer().getTestsRootNode(), false);
  }

  /**
   * Returns whether the node ends up ignored: the flag flows down from an ignored or disabled
   * ancestor, and up to a parent whose children are all ignored. E.g. a suite whose two tests are
   * both disabled gets ignored events for both tests and then for itself.
   */
  private static boolean markDisabledAsIgnored(@NotNull GeneralTestEventsProcessor processor,
                                               @NotNull SMTestProxy node,
                                               boolean markIgnored) {
    String locationURL = node.getLocationUrl();
    markIgnored |= node.isIgnored() || CidrGoogleTestLinker.isDisabled(locationURL);
    if (!node.isLeaf()) {
      boolean allChildrenIgnored = true;
      for (SMTestProxy ch : node.getChildren()) {
        if (!markDisabledAsIgnored(processor, ch, markIgnored)) {
          allChildrenIgnored = false;
        }
      }
      markIgnored |= allChildrenIgnored;
    }
    if (markIgnored && !node.isIgnored()) {
      String nodeId = getNodeId(node);
      if (nodeId != null) {
        processor.onTestIgnored(new TestIgnoredEvent(node.getName(), nodeId, null, null));
      }
    }
    return markIgnored;
  }

  @Nullable
  private static String getNodeId(@NotNull SMTestProxy node) {
    // NOTE: ids are generated in {@link #setupTestTree setupTestTree(...)}
    String locationURL = node.getLocationUrl();
    if (locationURL != null && locationURL.startsWith(GTEST_LOCATION_PROTOCOL)) {
      return "0/" + locationURL.substring(GTEST_LOCATION_PROTOCOL.length());
    }
    return null;
  }

  @NotNull
  public TagWithAttr<Tag> parse(@NotNull String line) {
    Map<Attr, String> attrs = new HashMap<>();
    for (Tag tag : Tag.values()) {
      // Skips the result tags whose flag is off, so lines that look like results are not taken as
      // results outside their expected place.
      if (tag == Tag.TEST_END_FAILED_MULTILINE_END && !myCanParse_TEST_END_FAILED_MULTILINE_END) continue;
      if ((tag == Tag.TEST_END || tag == Tag.TEST_END_FAILED_MULTILINE_START) && !myCanParse_TEST_END) continue;
      if ((tag == Tag.FINAL_STATUS || tag == Tag.FINAL_FAILED_REPORT) && !myCanParse_FINAL_XXXX) continue;

      Matcher matcher = tag.myTagPattern.matcher(line);
      // Uses find, not matches, because a tag may follow program text printed on the same line
      // without a line end.
      if (!matcher.find()) continue;
      switch (tag) {
         case MODULE_END:
           attrs.put(Attr.TIME, matcher.group(1));
           myCanParse_TEST_END = true;
           myCanParse_TEST_END_FAILED_MULTILINE_END = false;
           myCanParse_FINAL_XXXX = true;
           break;
          case MODULE_START:
            myCanParse_TEST_END = false;
            myCanParse_TEST_END_FAILED_MULTILINE_END = false;
            myCanParse_FINAL_XXXX = false;
            break;
          case SUITE_START:
            myCanParse_TEST_END = false;
            myCanParse_TEST_END_FAILED_MULTILINE_END = false;
            attrs.put(Attr.NAME, matcher.group(1));
            break;
          case SUITE_END:
            myCanParse_TEST_END = false;
            myCanParse_TEST_END_FAILED_MULTILINE_END = false;
            attrs.put(Attr.NAME, matcher.group(1));
            attrs.put(Attr.TIME, matcher.group(2));
            break;
          case TEST_START:
            myCanParse_TEST_END = true;
            myCanParse_TEST_END_FAILED_MULTILINE_END = false;
            attrs.put(Attr.NAME, matcher.group(1));
            break;
          case TEST_END:
            myCanParse_TEST_END = false;
            myCanParse_TEST_END_FAILED_MULTILINE_END = false;
            attrs.put(Attr.SUCCEEDED, matcher.group(1));
            attrs.put(Attr.NAME, matcher.group(2));
            attrs.put(Attr.TIME, matcher.group(3));
            break;
          case TEST_END_FAILED_MULTILINE_START:
            myCanParse_TEST_END_FAILED_MULTILINE_END = true;
            attrs.put(Attr.SUCCEEDED, "FAILED");
            attrs.put(Attr.NAME, matcher.group(1));
            // Placeholder only; the real time comes from the following time-only line.
            attrs.put(Attr.TIME, "0 ms");
            break;
          case TEST_END_FAILED_MULTILINE_END:
            attrs.put(Attr.MESSAGE, line);
            attrs.put(Attr.TIME, matcher.group(1));
            break;
      }
      // Text before the tag is the program's own output, so it is kept as the message with its
      // line end restored.
      final String outText = line.substring(0, matcher.start());
      if (tag == Tag.INFO) {
        // For INFO the banner text is kept too, so it still shows as output.
        attrs.put(Attr.MESSAGE, outText + matcher.group(1));
      }
      else if (!outText.isEmpty()) {
        attrs.put(Attr.MESSAGE, outText + "\n");
      }
      return new TagWithAttr<>(tag, attrs);
    }
    attrs.put(Attr.MESSAGE, line);
    return new TagWithAttr<>(Tag.INFO, attrs);
  }

  @Override
  public synchronized void flushBufferOnProcessTermination(int exitCode) {
    super.flushBufferOnProcessTermination(exitCode);
    // Set after the superclass flush, so nodes that flushing still closes are not skipped.
    myFinished = true;
  }

  protected synchronized void processLine(@NotNull Key outputType, @NotNull @NlsSafe String text) {
    TagWithAttr<Tag> tag = parse(text);
    final String outText = tag.getAttr(Attr.MESSAGE);

    GeneralTestEventsProcessor processor  = getProcessor();

    // Output is attached to the open test unless a multi-line failure is pending, in which case
    // the text is part of the failure line.
    if (outText != null && !outText.isEmpty() && myLongFail == null) {
      String testName = myTestNameStack.isEmpty() ? "" : myTestNameStack.peek();
      final String nodeId = getCurrentNodeId();
      // Id "0" means no node is open, so the text goes to the general console.
      if (nodeId.equals("0") || testName == null) {
        processor.onUncapturedOutput(outText, outputType);
        return;
      }
      process(ProcessOutputType.isStdout(outputType)
              ? myEventProcessor.testStdOut(testName, nodeId, outputType, outText)
              : myEventProcessor.testErrOut(testName, nodeId, outputType, outText));
    }

    final Tag etag = tag.getTag();
    // Any non-INFO line ends a pending multi-line failure. The time comes from that line if it is
    // the time-only tail; otherwise the "0 ms" placeholder is used.
    if (etag != Tag.INFO && myLongFail != null) {
      closeLastNode(processor,
                    myLongFail.getAttr(Attr.SUCCEEDED),
                    getTimeInMs((etag == Tag.TEST_END_FAILED_MULTILINE_END ? tag : myLongFail).getAttr(Attr.TIME)),
                    true);
      myLongFail = null;
    }

    switch (etag) {
      case MODULE_END: {
        // The size is read once, because each close pops the stack.
        int testStackSize = myTestNameStack.size();
        for (int toClose = 0; toClose < testStackSize ; toClose++) {
          closeLastNode(processor, null, 0, true);
        }
        // Set only after the loop, because closeLastNode does nothing once finished.
        myFinished = true;
        break;
      }
      case MODULE_START:
        processor.onTestsReporterAttached();
        break;
      case SUITE_START:
      case TEST_START:
        ensureOpen(tag, processor);
        break;
      case SUITE_END:
      case TEST_END:
        closeLastNode(processor,
                      tag.getAttr(Attr.SUCCEEDED),
                      getTimeInMs(tag.getAttr(Attr.TIME)),
                      true);
        break;
      case TEST_END_FAILED_MULTILINE_START:
        // The result is held back until a later line shows where the parameter text ends.
        myLongFail = tag;
      default:
        //nothing to do
    }
  }

  private void ensureOpen(@NotNull TagWithAttr<Tag> tag, @NotNull GeneralTestEventsProcessor processor) {
    if (myFinished) return;
    final String attr = tag.getAttr(Attr.NAME);
    if (attr == null) return;
    // A name the linker cannot parse opens nothing.
    final CidrGoogleTestLinker linker = CidrGoogleTestLinker.parseTestOut(attr);
    if (linker == null) return;

    ensureOpen(processor, linker, true);
  }

  private void ensureOpen(@NotNull GeneralTestEventsProcessor processor,
                          @NotNull CidrGoogleTestLinker linker,
                          boolean runState) {
    String[] pathPartsAsNodeIds = ArrayUtil.toStringArray(CidrTestScopeElementImpl.splitPath(linker.getPath()));
    int partsCount = pathPartsAsNodeIds.length;
    String orderNamePart = null;
    // A trailing "orderName:" part is not a node of its own; it is kept aside and later appended
    // to the location of the nodes opened below an "order" part.
    if (partsCount > 0 && "orderName".equals(CidrGoogleTestLinker.splitByFirst(pathPartsAsNodeIds[partsCount-1], ":").first)) {
      orderNamePart = pathPartsAsNodeIds[partsCount-1];
      partsCount--;
    }

    // Counts the leading path parts that are already open. E.g. with open entries suite A then
    // test x and a new path of suite A then test y, the count is 1, so test x is closed and test y
    // is opened.
    int lastCommonParent = 0;
    for (String pathPartAsNodeId : myTestNameStack) {
      if (lastCommonParent >= partsCount || !pathPartsAsNodeIds[lastCommonParent].equals(pathPartAsNodeId)) break;
      ++lastCommonParent;
    }

    final int testStackSize = myTestNameStack.size();
    // Closes every open node below the shared prefix, deepest first, since each close pops the
    // top.
    for (int toClose = lastCommonParent; toClose < testStackSize; toClose++) {
      closeLastNode(processor, null, 0, runState);
    }

    String addLocationPart = null;
    for (int toOpen = lastCommonParent; toOpen < partsCount; toOpen++) {
      Pair<String, String> p = CidrGoogleTestLinker.splitByFirst(pathPartsAsNodeIds[toOpen], ":");
      String presentableName;
      // An "order" part shows the linker's order name instead of its own text.
      if ("order".equals(p.first)) {
        addLocationPart = orderNamePart;
        presentableName = linker.getOrderName();
      } else {
        presentableName = p.second;
      }
      openNewNode(processor, pathPartsAsNodeIds[toOpen], CidrGoogleTestLinker.getNonNullName(presentableName), addLocationPart, runState);
    }
  }

  @NotNull
  @Override
  protected String getCurrentNodeId() {
    // Each close stores the resolved id, so renames form a chain: X, then X/reopen:, then
    // X/reopen:/reopen: after a second close.
    String id = super.getCurrentNodeId();
    // follow renamings of closed nodes to the latest id
    while (myRenamedClosedNodeIds.containsKey(id)) {
      id = myRenamedClosedNodeIds.get(id);
    }
    return id;
  }

  private void openNewNode(@NotNull GeneralTestEventsProcessor processor,
                           @NotNull String pathPartAsNodeId,
                           @NotNull String presentableName,
                           @Nullable String addLocationPart,
                           boolean runState) {
    // Read before the push, so this is the parent's id; nodeId below is read after it.
    final String parentId = getCurrentNodeId();

    myTestNameStack.push(pathPartAsNodeId);
    String location = addLocationPart == null
                      ? getLocationFromId()
                      : getLocationFromId() + CidrTestScopeElement.SEPARATOR + addLocationPart;

    // Starts as success with 0 ms; closing each child updates this entry.
    myTestResultStack.push(TestResult.create(true, 0));
    final String nodeId = getCurrentNodeId();
    boolean test = CidrGoogleTestLinker.isTest(location);

    String metainfo = CidrMetaParam.serialize(Pair.pair("target", myTargetName));
    if (runState) {
      process(test
              ? myEventProcessor.testStarted(presentableName, parentId, nodeId, location, metainfo)
              : myEventProcessor.suiteStarted(presentableName, parentId, nodeId, location, metainfo));
    }
    else {
      processor.onSuiteTreeNodeAdded(!test, presentableName, GTEST_LOCATION_PROTOCOL + location, metainfo, nodeId, parentId);
    }
  }

  @NotNull
  private static String getPresentableName(@NotNull String name) {
    // Text after the first ":" of a stack entry, or empty if there is none.
    return StringUtil.notNullize(CidrGoogleTestLinker.splitByFirst(name, ":").second);
  }

  private void closeLastNode(@NotNull GeneralTestEventsProcessor processor,
                             @Nullable String status,
                             long durationInMs,
                             boolean runState) {
    if (myFinished) return;

    if (myTestNameStack.isEmpty()) {
      return;
    }
    final String nodeId = getCurrentNodeId();
    String location = getLocationFromId();
    // Later output or a reopen of this path resolves past this closed id.
    myRenamedClosedNodeIds.put(nodeId, nodeId + "/reopen:");
    final String nodeName = myTestNameStack.pop();
    boolean succeeded = myTestResultStack.pop().success;
    // Only a "FAILED" status, in any case, turns a node into a failure; a null status keeps the
    // result gathered from its children.
    if (succeeded && status != null) {
      succeeded = !"FAILED".equalsIgnoreCase(status);
    }
    if (!myTestResultStack.isEmpty()) {
      // Passes this node's outcome and time up to its parent.
      myTestResultStack.peek().update(succeeded, durationInMs);
    }
    if (runState) {
      String presentableName = getPresentableName(nodeName);

      // A "SKIPPED" status is passed as the last testFinished argument.
      process(CidrGoogleTestLinker.isTest(location)
              ? myEventProcessor.testFinished(presentableName, nodeId, String.valueOf(durationInMs), succeeded, "SKIPPED".equalsIgnoreCase(status))
              : myEventProcessor.suiteFinished(presentableName, nodeId));
    }
  }
}
