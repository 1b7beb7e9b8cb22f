/*
 * Starts the Spring Boot application, scanning components under com.lorlalio and registering as
 * MyBatis mappers only the interfaces there that carry the Mapper annotation.
 */
package com.lorlalio.foundation.ai;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.lorlalio")
@MapperScan(basePackages = "com.lorlalio", annotationClass = Mapper.class)
public class AiApplication {

    public static void main(String[] args) {
        SpringApplication.run(AiApplication.class, args);
    }
}
