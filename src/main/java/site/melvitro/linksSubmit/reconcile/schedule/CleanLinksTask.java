/*
 * Runs the service's link cleanup at 03:00 every day. The Spring cron has six fields (second,
 * minute, hour, day, month, weekday) and uses the server's default time zone.
 */
package site.melvitro.linksSubmit.reconcile.schedule;

import lombok.RequiredArgsConstructor;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import site.melvitro.linksSubmit.service.LinksSubmitService;

// 每天凌晨三点清理友链
@Component
@RequiredArgsConstructor
public class CleanLinksTask {

    private final LinksSubmitService linksSubmitService;

    @Scheduled(cron = "0 0 3 * * *")
    public void cleanLinks() {
        linksSubmitService.cleanLinks();
    }
}
