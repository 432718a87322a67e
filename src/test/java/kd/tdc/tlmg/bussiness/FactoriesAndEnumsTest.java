/*
 * Checks three things through public entry points. First, the two error enums map numbers to their
 * texts. Second, ServiceFactory and DomainFactory each build a fresh instance of every listed
 * class on each call. Third, both factories reject an unknown name with the same message.
 */
package kd.tdc.tlmg.bussiness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.external.ExternalApplicationService;
import kd.tdc.tlmg.bussiness.application.external.HRApplicationService;
import kd.tdc.tlmg.bussiness.application.external.TDCApplicationService;
import kd.tdc.tlmg.bussiness.application.external.TDCSApplicationService;
import kd.tdc.tlmg.bussiness.application.service.PortraitConfigApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentFileAnchorApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentFileApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentFileCoopRuleApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentManageApplicationService;
import kd.tdc.tlmg.bussiness.domain.DomainFactory;
import kd.tdc.tlmg.bussiness.domain.file.enums.ExpireTalentFileErrorEnum;
import kd.tdc.tlmg.bussiness.domain.file.enums.InsertTalentFileErrorEnum;
import kd.tdc.tlmg.bussiness.domain.file.service.TalentFileAnchorDomainService;
import kd.tdc.tlmg.bussiness.domain.file.service.TalentFileCoopRuleDomainService;
import kd.tdc.tlmg.bussiness.domain.file.service.TalentFileDomainService;
import kd.tdc.tlmg.bussiness.domain.portraitconfig.service.PortraitConfigDomainService;
import kd.tdc.tlmg.bussiness.domain.roster.service.TalentManageDomainService;

class FactoriesAndEnumsTest {

    @Test
    void s1_getDescByNumber_givesTheTextOfTheNumberOrEmpty() {
        // Known numbers give their display text.
        assertEquals("已有生效中的人才档案，不可重复创建。", InsertTalentFileErrorEnum.getDescByNumber("file_exist"));
        assertEquals("该员工已离职。", InsertTalentFileErrorEnum.getDescByNumber("empinfo_is_null"));
        // no_effect gives empty text.
        assertEquals("", InsertTalentFileErrorEnum.getDescByNumber("no_effect"));
        assertEquals("该员工当前有在途的人才管理业务，请先完成或终止相关业务后再重试。", ExpireTalentFileErrorEnum.getDescByNumber("under_way"));
        assertEquals("锁被占用。", ExpireTalentFileErrorEnum.getDescByNumber("dlock_occurpy"));
        // file_exist belongs to the insert enum only, so the expire enum gives empty text for it;
        // null also gives empty text rather than an exception.
        assertEquals("", ExpireTalentFileErrorEnum.getDescByNumber("file_exist"));
        assertEquals("", ExpireTalentFileErrorEnum.getDescByNumber(null));
    }

    /**
     * Each application service class listed here goes through check separately.
     */
    @ParameterizedTest
    @ValueSource(classes = {TDCSApplicationService.class, HRApplicationService.class, ExternalApplicationService.class,
            TalentFileApplicationService.class, PortraitConfigApplicationService.class, TalentManageApplicationService.class,
            TDCApplicationService.class, TalentFileAnchorApplicationService.class, TalentFileCoopRuleApplicationService.class})
    void s2_serviceFactory_givesANewServiceOfEachRegisteredName(Class<?> type) {
        check(type, ServiceFactory::getService);
    }

    /**
     * The same check runs for each listed domain service.
     */
    @ParameterizedTest
    @ValueSource(classes = {TalentFileDomainService.class, PortraitConfigDomainService.class, TalentManageDomainService.class,
            TalentFileAnchorDomainService.class, TalentFileCoopRuleDomainService.class})
    void s2_domainFactory_givesANewServiceOfEachRegisteredName(Class<?> type) {
        check(type, DomainFactory::getService);
    }

    /**
     * Shared by both parameterized tests; the factory is passed as a function so one body covers
     * both.
     */
    private static void check(Class<?> type, Function<Class<?>, Object> factory) {
        // The first call must give an instance of the requested class.
        Object first = factory.apply(type);
        assertInstanceOf(type, first);
        // A second call must give a different object, so neither factory caches instances.
        assertNotSame(first, factory.apply(type));
    }

    @Test
    void unknownServiceName_failsInBothFactoriesWithItsMessage() {
        // Both factories also accept a name string and throw a RuntimeException whose message is
        // the name followed by the fixed not-found text.
        assertEquals("NoSuchService对应的服务实现未找到",
                assertThrows(RuntimeException.class, () -> ServiceFactory.getService("NoSuchService")).getMessage());
        assertEquals("NoSuchService对应的服务实现未找到",
                assertThrows(RuntimeException.class, () -> DomainFactory.getService("NoSuchService")).getMessage());
    }
}
