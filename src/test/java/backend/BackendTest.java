package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.site.model.City;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The app's api/ classes reach the backend stand-in through its hosts, cipher and signature. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    @Test
    public void metaV2StoresTheSeedCities() throws Exception {
        Store store = TestSupport.backend();
        SiteApi.loadMetaV2();
        ArrayList<City> cities = CityDao.listCities();
        assertEquals(store.cities.size(), cities.size());
        assertTrue(cities.stream().anyMatch(c -> c.getName().equals("Lumora") && c.getFlag() == 2500));
    }
}
