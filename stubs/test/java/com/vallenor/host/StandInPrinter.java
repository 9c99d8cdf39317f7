package com.vallenor.host;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.device.InvalidDescriptionException;

/**
 * Stand-in for a network printer: a UPnP Printer:1 device (stand-in/printer.xml and its
 * printbasic.xml) that answers GetPrinterAttributes with its state, CreateJob with a job id and a
 * data sink, and CancelJob. The document posted to the data sink is a PWG multiplexed one (RFC
 * 3391), each chunk's payload followed by CRLF; the printer keeps the image that its XHTML part
 * refers to by cid:, found by Content-ID.
 */
public class StandInPrinter extends StandInDevice {
  /** What GetPrinterAttributes answers. */
  public volatile String state = "idle";
  /** The arguments of each CreateJob. */
  public final List<Map<String, String>> jobs = new CopyOnWriteArrayList<Map<String, String>>();
  /** The job ids cancelled. */
  public final List<String> cancelled = new CopyOnWriteArrayList<String>();

  public StandInPrinter(String name, String manufacturer, String udn) throws InvalidDescriptionException {
    super("printer.xml", name, udn);
    setManufacture(manufacturer);
  }

  @Override
  public boolean actionControlReceived(Action action) {
    if (action.getName().equals("GetPrinterAttributes")) {
      // Only PrinterState is set, so the other output arguments of GetPrinterAttributes, such as
      // PrinterStateReasons and JobIdList, go back with whatever value they already hold, while a
      // PrintBasic printer fills them in.
      action.setArgumentValue("PrinterState", state);
    } else if (action.getName().equals("CreateJob")) {
      Map<String, String> job = new HashMap<String, String>();
      for (Object argument : action.getInputArgumentList()) {
        job.put(((Argument) argument).getName(), ((Argument) argument).getValue());
      }
      jobs.add(job);
      String jobId = String.valueOf(jobs.size());
      action.setArgumentValue("JobId", jobId);
      action.setArgumentValue("DataSink", uploadUrl(jobId));
    } else if (action.getName().equals("CancelJob")) {
      cancelled.add(action.getArgumentValue("JobId"));
    } else {
      return false;
    }
    return true;
  }

  /** The image of the multiplexed document, or null when its XHTML names no part it holds. */
  @Override
  protected byte[] fileOf(byte[] body) {
    Map<Integer, List<byte[]>> channels = new HashMap<Integer, List<byte[]>>();
    String text = new String(body, StandardCharsets.ISO_8859_1);
    Matcher chunk = Pattern.compile("CHK (\\d+) (\\d+) (MORE|LAST)\r\n").matcher(text);
    int from = 0;
    while (chunk.find(from)) {
      int start = chunk.end();
      int length = Integer.parseInt(chunk.group(2));
      channels.computeIfAbsent(Integer.parseInt(chunk.group(1)), c -> new ArrayList<byte[]>())
          .add(java.util.Arrays.copyOfRange(body, start, start + length));
      from = start + length;
      // Each chunk's payload ends with CRLF; the last chunk may end the document instead.
      if (from < body.length && !text.startsWith("\r\n", from)) {
        return null;
      }
    }
    StringBuilder document = new StringBuilder();
    for (byte[] part : channels.getOrDefault(1, new ArrayList<byte[]>())) {
      document.append(new String(part, StandardCharsets.UTF_8));
    }
    // Only the first cid: reference is looked up and only that image is kept; a printer renders
    // the whole XHTML-Print document, its text and every image it names.
    Matcher cid = Pattern.compile("src=\"cid:([^\"]+)\"").matcher(document);
    if (!cid.find()) {
      return null;
    }
    for (List<byte[]> parts : channels.values()) {
      String headers = new String(parts.get(0), StandardCharsets.ISO_8859_1);
      if (parts.size() > 1 && headers.contains("Content-ID: <" + cid.group(1) + ">")) {
        java.io.ByteArrayOutputStream image = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts.subList(1, parts.size())) {
          image.write(part, 0, part.length);
        }
        return image.toByteArray();
      }
    }
    return null;
  }
}
