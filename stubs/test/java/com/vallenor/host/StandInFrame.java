package com.vallenor.host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.device.InvalidDescriptionException;

/**
 * Stand-in for a network picture frame: a UPnP MediaServer:1 device (stand-in/frame.xml and its
 * contentdirectory.xml) whose ContentDirectory creates an image item for each CreateObject, with
 * the item's importUri in its Result, and forgets it on DestroyObject. The image posted to an
 * importUri is kept as it came.
 */
public class StandInFrame extends StandInDevice {
  /** The titles of the items created, in order. */
  public final List<String> titles = new CopyOnWriteArrayList<String>();
  /** The object ids destroyed. */
  public final List<String> destroyed = new CopyOnWriteArrayList<String>();

  public StandInFrame(String name, String udn) throws InvalidDescriptionException {
    super("frame.xml", name, udn);
  }

  @Override
  public boolean actionControlReceived(Action action) {
    if (action.getName().equals("CreateObject")) {
      Matcher title = Pattern.compile("<dc:title>(.*?)</dc:title>").matcher(action.getArgumentValue("Elements"));
      titles.add(title.find() ? title.group(1) : "");
      String id = String.valueOf(titles.size());
      action.setArgumentValue("ObjectID", id);
      action.setArgumentValue("Result", "<DIDL-Lite xmlns:dc='http://purl.org/dc/elements/1.1/'"
          + " xmlns:upnp='urn:schemas-upnp-org:metadata-1-0/upnp/' xmlns='urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/'>"
          + "<item id='" + id + "' parentID='" + action.getArgumentValue("ContainerID") + "' restricted='false'>"
          + "<dc:title>" + titles.get(titles.size() - 1) + "</dc:title><upnp:class>object.item.imageItem</upnp:class>"
          + "<res protocolInfo='http-get:*:image/jpeg:*' importUri='" + uploadUrl(id) + "'/></item></DIDL-Lite>");
    } else if (action.getName().equals("DestroyObject")) {
      // DestroyObject records any id, even one never created or already destroyed, and always
      // succeeds; a UPnP ContentDirectory answers error 701 (No such object) for an id it does not
      // hold.
      destroyed.add(action.getArgumentValue("ObjectID"));
    } else {
      return false;
    }
    return true;
  }

  /** The body of an upload is the image itself. */
  @Override
  protected byte[] fileOf(byte[] body) {
    return body;
  }
}
