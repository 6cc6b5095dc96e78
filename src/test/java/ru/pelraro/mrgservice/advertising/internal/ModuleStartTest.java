package ru.pelraro.mrgservice.advertising.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingFactory;
import ru.pelraro.mrgservice.internal.MRGSModule;
import ru.pelraro.mrgservice.internal.MRGSModules;
import ru.pelraro.mrgservice.internal.MRGServiceImpl;

public class ModuleStartTest extends AdvertisingTestBase {

    @Test
    public void hostLoadsModuleWithDefaultAdvertAndBothActions() {
        MRGServiceImpl host = (MRGServiceImpl) MRGService.getInstance();
        MRGSModule module = host.getModule(MRGSModules.ADVERTISING.moduleName);
        assertSame(MRGSAdvertisingModule.getInstance(), module);
        assertEquals("5.1.1:11352", module.getVersionString());
        assertEquals(1, MRGSAdvertisingModule.getInstance().getAdvertisingCount());
        assertSame(MRGSAdvertisingModule.getInstance().getAdvertising(0), MRGSAdvertisingFactory.getMRGSAdvertising());
        assertSame(module, host.getTransferManagerDelegate("iuas_check_campaign"));
        assertSame(module, host.getTransferManagerDelegate("iuas_test_campaign"));
    }
}
