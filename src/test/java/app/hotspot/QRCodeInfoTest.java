/*
 * Checks that a QR info written with toUrl and read back with parse gives an equal text form. It
 * also checks that parse returns null for another address or for a repeated password field.
 */
package app.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QRCodeInfoTest {
    @Test
    public void urlReadsBackAndForeignTextsAreRefused() {
        QRCodeInfo info = new QRCodeInfo();
        info.setIp("127.0.0.1");
        info.setSsid("AndroidShare_1234");
        info.setPassword("k3y-pass");
        info.setPort(9000);
        info.setToken("5031");
        info.setTransferVersion(1010);
        info.setKeyMgmtType(2);
        info.setPlatform("android");
        info.setModel("Pixel");

        // Compared through toString, so every field it prints must survive the round trip.
        QRCodeInfo read = new QRCodeInfo().parse(info.toUrl());
        assertEquals(info.toString(), read.toString());
        assertEquals(2, read.getKeyMgmtType());

        assertNull(new QRCodeInfo().parse("http://other.example/musicLink?ip=127.0.0.1&ssid=a&pwd=b"));
        // A second pwd parameter makes parse refuse the whole URL.
        assertNull(new QRCodeInfo().parse(info.toUrl() + "&pwd=again"));
    }
}
