/*
 * Entry point that hands the command-line arguments to Spring Boot, which builds the context the
 * tests also load through this class.
 */
package com.velvanex;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the gateway. The scan reaches the controllers in com.controllers.
 */
@SpringBootApplication(scanBasePackages = {"com.velvanex", "com.controllers"})
public class GatewayApplication {

    public static void main(String[] args) {
        SpringApplication.run(GatewayApplication.class, args);
    }
}
