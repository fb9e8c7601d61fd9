/*
 * Builds a Graph from an XML data file by acting as the parser's element handler. Module and
 * submodule elements become nested graph nodes. Dependency elements connect two nodes that already
 * exist as soon as they are read. Depends-on elements are queued and connected only after the
 * whole file is parsed, so they may name modules that appear later. All the work runs in the
 * constructor, in this order: parse, resolve the queued links, then log counts of loaded and
 * unresolved links. currentNode and currentModule act as a stack through their parent links:
 * startElement pushes onto it and endElement pops it.
 */
package com.miretra.runner;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.logging.HeadwayLogger;
import com.miretra.flavor.Flavor;
import com.miretra.flavor.ItemType;
import com.miretra.flavor.VirtualType;
import com.miretra.util.options.Options;
import com.miretra.util.job.Job;
import com.miretra.util.job.JobCancelledException;
import com.miretra.util.job.JobEvent;
import com.miretra.util.job.ProgressJob;
import com.miretra.util.xml.XmlElementHandler;
import com.miretra.util.xml.XmlParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

public class GraphDataLoader implements XmlElementHandler {

  /**
   * Maps a module's state attribute text to the byte passed to setState. Any other value, or a
   * missing one, leaves the state unset.
   */
  private final static Map STATE_CODES = new HashMap();

  static {
    STATE_CODES.put("error", new Byte((byte) 2));
    STATE_CODES.put("unresolved", new Byte((byte) 1));
  }

  final Job progress;
  final ModelRunner config;
  final Flavor flavor;
  final Graph graph = new Graph();
  /**
   * Holds PendingDependency entries queued by depends-on elements until resolveDependencies runs.
   */
  final List pendingDependencies = new ArrayList();

  private ItemType currentNode;
  private NodeRecord currentModule;
  /**
   * Set to each newly added node and never cleared by endElement. A depends-on that follows a
   * closed submodule therefore attaches to that submodule, not to its enclosing module.
   */
  private Node currentGraphNode;

  /**
   * The proxy counters track queued depends-on links, and the others track immediate dependency
   * elements. All of them feed the summary log.
   */
  private int proxySameCount;
  private int proxySourceMissingCount;
  private int proxyTargetMissingCount;
  private int proxyUnresolvedCount;
  private int sameCount;
  private int sourceMissingCount;
  private int targetMissingCount;
  private int unresolvedCount;
  private int nodeCount;
  private int dependencyCount;

  /**
   *  Constructor
   */

  public GraphDataLoader(Job progress, ModelRunner config) throws Exception {

    this.progress = progress;
    this.config = config;

    this.flavor = config.getFlavor();

    unresolvedCount = 0;
    targetMissingCount = 0;
    sourceMissingCount = 0;
    sameCount = 0;
    proxyUnresolvedCount = 0;
    proxyTargetMissingCount = 0;
    proxySourceMissingCount = 0;
    proxySameCount = 0;


    dependencyCount = 0;
    nodeCount = 0;

    readDataFile();

    // Must follow readDataFile, because the pending list is filled only during parsing.
    resolveDependencies();

    HeadwayLogger.info("XXXXXXXXXXXXXXXXXXX SUMMARY XXXXXXXXXXXXXXXXXXXXX");
    HeadwayLogger.info("Loaded nodes: " + nodeCount);
    HeadwayLogger.info("Loaded dependencies: " + dependencyCount);
    HeadwayLogger.info("Unresolved proxy dependencies (source and target the same): " + proxySameCount);
    HeadwayLogger.info("Unresolved proxy dependencies (source not found): " + proxySourceMissingCount);
    HeadwayLogger.info("Unresolved proxy dependencies (target not found): " + proxyTargetMissingCount);
    HeadwayLogger.info("Unresolved proxy dependencies: " + proxyUnresolvedCount);
    HeadwayLogger.info("Unresolved dependencies (source and target the same): " + sameCount);
    HeadwayLogger.info("Unresolved dependencies (source not found): " + sourceMissingCount);
    HeadwayLogger.info("Unresolved dependencies (target not found): " + targetMissingCount);
    HeadwayLogger.info("Unresolved dependencies: " + unresolvedCount);
    HeadwayLogger.info("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");

  }

  private void readDataFile() throws Exception {

    JobEvent elementEvent = new JobEvent(
        progress, "Reading data file");

    progress.fireStarted(elementEvent);

    try {
      // flavorName is the source handed to the parser. ModelRunner treats the same string as the
      // data file's path.
      XmlParser.parse(config.flavorName, this);
    } catch (SAXException ex) {
      // Unwrapping lets the caller see the handler's own exception, such as the
      // JobCancelledException thrown by checkInterrupted, instead of the SAX wrapper.
      if (ex.getException() != null) throw ex.getException(); //rethrow original
      else throw ex;
    }

    progress.fireFinished(elementEvent);

  }

  private void resolveDependencies() throws JobCancelledException {

    ProgressJob progressEvent = new ProgressJob(
        progress, "Reading data file", pendingDependencies.size());

    progress.fireProgressStart(progressEvent);

    for (Iterator i = pendingDependencies.iterator(); i.hasNext();) {
      PendingDependency depends = (PendingDependency)i.next();
      Node target = graph.findNode(depends.targetName, false);

      // Branches are tried in order. A found target that differs from the source gets connected. A
      // target equal to its own source is counted as the same. Because sources come from a
      // non-null currentGraphNode, any other outcome here means the target name was not found.
      if (target != null && target != depends.source) {
        depends.source.connectTo(target).setFlags(depends.type);
        dependencyCount ++;
      } else if (target == depends.source && target != null){
        warn("Unresolved proxy dependency (source and target the same) from " + depends.source + " to " + depends.targetName);
        proxySameCount ++;
      } else if (depends.source == null){
        warn("Unresolved proxy dependency (source not found) from " + depends.source);
        proxySourceMissingCount ++;
      } else if (target == null){
        warn("Unresolved proxy dependency (target not found) to " + depends.targetName);
        proxyTargetMissingCount ++;
      } else {
        warn("Unresolved proxy dependency from " + depends.source + " to " + depends.targetName);
        proxyUnresolvedCount ++;
      }

      // Progress advances once per queued link, and checkInterrupted aborts the loop with
      // JobCancelledException if the job was cancelled.
      progress.fireProgress(progressEvent, true);
      progress.checkInterrupted();

    }

    progress.fireProgressEnd(progressEvent);

  }


  public void startElement(String name, Options attributes) throws Exception {

    // Checked on every element, so cancellation stops a long parse partway through.
    progress.checkInterrupted();

    if ("modules".equals(name)) {

      // nothing to do

    } else if (isModuleElement(name)) {

      String key = attributes.get("id");
      String displayName = attributes.get("name");
      String item = attributes.get("type");
      String argument = attributes.get("signature");
      String size = attributes.get("size");
      String fat = attributes.get("fat");

      VirtualType type = flavor.getEntityType(item);

      // The previous currentNode becomes the parent. For module A containing submodule B, B's item
      // gets A as its parent, and closing B restores A as current.
      currentNode = new ItemType(flavor, currentNode, key, displayName, type, argument, size, fat);
      currentModule = new NodeRecord(currentNode, currentModule);

      Byte state = (Byte)STATE_CODES.get(attributes.get("state"));
      if (state != null) currentModule.setState(state.byteValue());


      currentGraphNode = graph.addNode(currentModule);
      nodeCount ++;

    } else if ("dependencies".equals(name)) {

      // nothing to do

    } else if ("dependency".equals(name)) {

      String from = attributes.get("from");
      String to = attributes.get("to");
      String type = attributes.get("type");

      // A dependency is resolved immediately, so both ends must appear earlier in the file. An end
      // that is not yet known is counted as missing and is never retried.
      if (from != null && to != null && type != null) {

        Node source = graph.findNode(from, false);
        Node target = graph.findNode(to, false);

        // For example, from="x" and to="x" with x already loaded finds the same node twice, so
        // sameCount goes up by one.
        if (source != null && target != null && source != target) {

          source.connectTo(target).setFlags(flavor.getDependencyBit(type));
          dependencyCount ++;
        } else if (source == target && source != null){
          warn("Unresolved dependency (source and target the same) from " + from + " to " + to);
          sameCount ++;
        } else if (source == null){
          warn("Unresolved dependency (source not found) from " + from);
          sourceMissingCount ++;
        } else if (target == null){
          warn("Unresolved dependency (target not found) to " + to);
          targetMissingCount ++;
        } else {
          warn("Unresolved dependency from " + from + " to " + to);
          unresolvedCount ++;
        }

      } else warn("Bad dependency element: from='" + from + "'; to='" + to + "'; type='" + type + "'");

    } else if ("depends-on".equals(name)) {

      // A depends-on is only meaningful after some module has been added, because its source is
      // the current graph node.
      if (currentGraphNode != null) {

        String target = attributes.get("id");
        String type = attributes.get("type");

        if (target != null && type != null) {

          // The dependency bit is computed now, and only the target name waits for resolution.
          pendingDependencies.add(new PendingDependency(
              currentGraphNode, target, flavor.getDependencyBit(type)));

        } else warn("Bad depends-on element: id='" + target + "'; type='" + type + "'");

      } else warn("Got a depends-on element but no current node!?");

    }

  }


  private void warn(String message) {
    // The marker is printed directly to standard error, while the message itself goes through the
    // logger.
    System.err.print("[WARNING] ");
    HeadwayLogger.info(message);
  }


  public void endElement(String name) throws Exception {

    if (isModuleElement(name)) {

      // Pops both stacks together so that a later sibling gets the enclosing module as its parent.
      currentModule = currentModule.getParent();
      currentNode = currentNode.parent;

    }

  }

  private boolean isModuleElement(String name) {

    // Module tags match in any case, while modules, dependencies, dependency and depends-on must
    // match exactly.
    return "module".equalsIgnoreCase(name) || "submodule".equalsIgnoreCase(name);

  }


  /**
   * A link whose source node is known but whose target is kept as a name, with its dependency
   * flags, until the full graph exists.
   */
  private class PendingDependency {

    final Node source;
    final String targetName;
    final int type;

    PendingDependency(Node source, String targetName, int type) {
      this.source = source;
      this.targetName = targetName;
      this.type = type;
    }
  }

}
