/*
 * Checks how UPnPDeviceManager.typeOf sorts devices: a printer whose maker is "Kodak Inc." is
 * all-in-one, a printer of another maker is OEM, and a frame is a wireless frame.
 */
package com.vallenor.picflick.device;

import static org.junit.Assert.assertEquals;

import com.vallenor.host.StandInFrame;
import com.vallenor.host.StandInPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UPnPDeviceManagerTest {
  @Test
  public void printersOfTheMakerAreAllInOneOthersOemAndMediaServersThatCreateFrames() throws Exception {
    assertEquals(KodakDevice.DEVICE_TYPE_ALL_IN_ONE_PRINTER,
        UPnPDeviceManager.typeOf(new StandInPrinter("Office", "Kodak Inc.", "uuid:a")));
    assertEquals(KodakDevice.DEVICE_TYPE_OEM_PRINTER,
        UPnPDeviceManager.typeOf(new StandInPrinter("Desk", "Other maker", "uuid:b")));
    assertEquals(KodakDevice.DEVICE_TYPE_WIRELESS_FRAME, UPnPDeviceManager.typeOf(new StandInFrame("Hall", "uuid:c")));
  }
}
