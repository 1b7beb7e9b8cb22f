/*
 * Renders a classpath xlsx template through JXLS, with the caller's beans as the template context,
 * and streams the result straight into the servlet response as an attachment. One shared instance
 * serves every call, and since it holds no state, calls need no ordering.
 */
package com.lorlalio.framework.core.util;

import com.lorlalio.framework.core.exception.BusinessException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.jxls.common.Context;
import org.jxls.util.JxlsHelper;
import org.springframework.core.io.ClassPathResource;

/**
 * Fills an xlsx template of the classpath with the beans and sends it as a download.
 */
public final class ExcelExport {

    private static final ExcelExport INSTANCE = new ExcelExport();

    private ExcelExport() {
    }

    public static ExcelExport getInstance() {
        return INSTANCE;
    }

    public void exportWithTrans(String template, Map<String, Object> beans, HttpServletResponse response) {
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        // The download name is the template path URL-encoded as UTF-8, so "tpl/a b.xlsx" is sent
        // as "tpl%2Fa+b.xlsx".
        response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(template, StandardCharsets.UTF_8));
        try (InputStream in = new ClassPathResource(template).getInputStream(); OutputStream out = response.getOutputStream()) {
            JxlsHelper.getInstance().processTemplate(in, out, new Context(beans));
        } catch (Exception e) {
            // A failure while reading the template or while writing the body becomes a
            // BusinessException, with the cause kept.
            throw new BusinessException("导出失败：" + e.getMessage(), e);
        }
    }
}
