/*
 * Checks the address lookups of BaseOnActivity against the province tree read from the
 * address.json asset. setUp saves the whole asset text under the preference key "jResponse" before
 * building the activity, so the text is already stored when the activity starts. The tests then
 * query by sub-district, district, province or postcode, validate a four-part address, and read
 * the lists that getAddress puts in Hawk.
 */
package com.adapter.oishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.adapter.oishi.BaseObject.BaseOnActivity;
import com.adapter.oishi.BaseObject.SharePreferenceManager;
import com.adapter.oishi.Model.requestAddressModel;
import com.orhanobut.hawk.Hawk;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

/** BaseOnActivity's Thai address lookups over the province tree shipped in the assets. */
@RunWith(RobolectricTestRunner.class)
public class AddressLookupTest {

    private BaseOnActivity activity;

    @Before
    public void setUp() throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("address.json");
        // The \A delimiter matches only at the start of input, so next() returns the whole file as
        // one token.
        SharePreferenceManager.save("jResponse", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        activity = Robolectric.buildActivity(BaseOnActivity.class).setup().get();
    }

    @Test
    public void fullAddressIsFoundFromAnyPart() {
        requestAddressModel bySubDistrict = activity.getFullAddressBySubDistrict("สีลม", "กรุงเทพมหานคร");
        assertEquals("บางรัก", bySubDistrict.getDistrict());
        assertEquals("10500", bySubDistrict.getPostCode());
        requestAddressModel byPostCode = activity.getFullAddressByPostCode("50300", "ช้างม่อย");
        assertEquals("เชียงใหม่", byPostCode.getProvince());
        requestAddressModel byDistrict = activity.getFullAddressByDistrict("เมืองภูเก็ต", "ราไวย์");
        assertEquals("83130", byDistrict.getPostCode());
    }

    @Test(expected = NullPointerException.class)
    public void unknownSubDistrictThrows() {
        // The sub-district given here does not lie under the given province, and the test passes
        // only if the lookup throws NullPointerException.
        activity.getFullAddressByProvince("เชียงใหม่", "สีลม");
    }

    @Test
    public void validationKeepsOnlyTheMatchingParts() throws Exception {
        JSONObject all = activity.validateAddressByProvince("เชียงใหม่", "สันทราย", "สันทรายหลวง", "50210");
        assertEquals("50210", all.getString("postalcode"));
        assertEquals("สันทรายหลวง", all.getString("tumbon"));
        JSONObject wrongDistrict = activity.validateAddressByProvince("เชียงใหม่", "บางรัก", "สีลม", "10500");
        // With a district outside the province, the result keeps a single key, so the mismatched
        // parts are not returned.
        assertEquals(1, wrongDistrict.length());
        // An unknown province gives an empty object rather than an exception.
        assertEquals(0, activity.validateAddressByProvince("ไม่มี", "", "", "").length());
    }

    @Test
    public void addressListsAreKeptInHawk() {
        activity.getAddress();
        List<String> provinces = Hawk.get("lstProvince");
        // The asset yields 13 entries, written as province>>sub-district like the one checked
        // below.
        assertEquals(13, provinces.size());
        assertTrue(provinces.contains("กรุงเทพมหานคร>>สีลม"));
        List<String> postCodes = Hawk.get("lstPostCode");
        assertTrue(postCodes.size() > 0);
    }
}
