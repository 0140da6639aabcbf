/*
 * Turns on Spring's async method execution and registers the thread pool executor bean that serves
 * it.
 */
package com.garrenex.iscsigw.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@EnableAsync
@Configuration
public class ThreadPoolConfig {

    @Bean
    public ThreadPoolTaskExecutor createExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setMaxPoolSize(200);
        executor.setCorePoolSize(30);
        // With capacity 0 nothing is queued. Tasks beyond the 30 core threads each start a new
        // thread, up to 200, and the executor's default abort policy rejects any task after that.
        executor.setQueueCapacity(0);
        executor.setKeepAliveSeconds(60);
        executor.setThreadNamePrefix("CREATE_VOLUME_ASYNC-");
        executor.setWaitForTasksToCompleteOnShutdown(true);
        return executor;
    }
}
