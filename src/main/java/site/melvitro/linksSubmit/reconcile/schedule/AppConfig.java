/*
 * Enables Spring's @Scheduled and @Async processing for the application context and declares no
 * beans itself.
 */
package site.melvitro.linksSubmit.reconcile.schedule;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableAsync
@EnableScheduling
@Configuration
public class AppConfig {

}
