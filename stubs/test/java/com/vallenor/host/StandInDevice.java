package com.vallenor.host;

import java.io.File;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cybergarage.http.HTTPRequest;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.control.ActionListener;
import org.cybergarage.upnp.device.InvalidDescriptionException;

/**
 * Base of the stand-in UPnP devices: a CyberLink device from a description in stand-in/, on the
 * host's interface, that keeps every file uploaded to it by POST under its upload path.
 */
public abstract class StandInDevice extends Device implements ActionListener {
  /** The files received, in order. */
  public final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();
  /** Set from stop() to start(): an answer to a search that goes out after the byebye must not find it again. */
  private volatile boolean stopped;

  protected StandInDevice(String description, String name, String udn) throws InvalidDescriptionException {
    super(resource(description));
    setFriendlyName(name);
    setUDN(udn);
    setActionListener(this);
  }

  private static File resource(String name) {
    try {
      return new File(StandInDevice.class.getResource("/stand-in/" + name).toURI());
    } catch (URISyntaxException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The URL under which uploads are taken, with the device's own host and port. */
  protected String uploadUrl(String name) {
    return "http://127.0.0.1:" + getHTTPPort() + "/upload/" + name;
  }

  /** The file that an upload's body holds. */
  protected abstract byte[] fileOf(byte[] body);

  @Override
  public boolean start() {
    stopped = false;
    return super.start();
  }

  @Override
  public boolean stop() {
    stopped = true;
    return super.stop();
  }

  @Override
  public void httpRequestRecieved(HTTPRequest request) {
    if (stopped) {
      request.returnResponse(404);
    } else if (request.isPostRequest() && request.getURI().startsWith("/upload/")) {
      byte[] file = fileOf(request.getContent());
      if (file != null) {
        received.add(file);
      }
      request.returnResponse(file != null ? 200 : 400);
    } else {
      super.httpRequestRecieved(request);
    }
  }
}
