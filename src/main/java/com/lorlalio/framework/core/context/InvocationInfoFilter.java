/*
 * Servlet filter that, once per request, collects name/value pairs from the authority header and
 * from the real cookies. It copies token, userCode, u_usercode and tenantid from them into
 * InvocationInfoProxy's thread-locals. It then runs the rest of the chain and clears those values
 * afterwards.
 */
package com.lorlalio.framework.core.context;

import com.lorlalio.framework.core.util.CookieUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Fills InvocationInfoProxy from the cookies token, u_usercode (the user id), userCode and
 * tenantid, found in the request's cookies or in the "authority" header ("k=v; k=v").
 */
@Component
public class InvocationInfoFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        List<Cookie> cookies = new ArrayList<>();
        String authority = request.getHeader("authority");
        if (StringUtils.isNotBlank(authority)) {
            for (String pair : authority.split(";")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && StringUtils.isNotBlank(kv[0])) {
                    // Splitting at the first '=' only keeps any later '=' in the value, e.g.
                    // "token=ab=c" gives "ab=c"; pairs with no '=' or with a blank name are
                    // dropped.
                    cookies.add(new Cookie(kv[0].trim(), kv[1].trim()));
                }
            }
        }
        if (request.getCookies() != null) {
            // Real cookies go after the header pairs, and findCookieValue returns the first match,
            // so a header value wins over a cookie of the same name.
            cookies.addAll(List.of(request.getCookies()));
        }
        Cookie[] all = cookies.toArray(new Cookie[0]);
        try {
            InvocationInfoProxy.setToken(CookieUtil.findCookieValue(all, "token"));
            InvocationInfoProxy.setUsercode(CookieUtil.findCookieValue(all, "userCode"));
            String userid = CookieUtil.findCookieValue(all, "u_usercode");
            // isDigits rejects null, blanks and signs, so "-5" or " 7" become null; an all-digit
            // value too long for a long still makes Long.valueOf throw.
            InvocationInfoProxy.setUserid(NumberUtils.isDigits(userid) ? Long.valueOf(userid) : null);
            String tenantid = CookieUtil.findCookieValue(all, "tenantid");
            InvocationInfoProxy.setTenantid(NumberUtils.isDigits(tenantid) ? Long.valueOf(tenantid) : null);
            chain.doFilter(request, response);
        } finally {
            // Cleared in finally, so a reused worker thread does not carry this request's identity
            // into the next one, even when the chain throws.
            InvocationInfoProxy.reset();
        }
    }
}
