/*
 * Issues and verifies HMAC256-signed JWTs with the configured secret and lifetime. A token carries
 * the user id as its subject, plus username, role and department id claims. Verification checks
 * the signature and expiry and turns any failure into null. The getters build on it, so an invalid
 * token reads as null.
 */
package com.dradatro.training.common.utils;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.Date;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * JWT工具类
 */
@Component
public class JwtUtils {

    @Value("${training.jwt.secret}")
    private String secret;

    /**
     * 有效期（毫秒）
     */
    @Value("${training.jwt.expire}")
    private long expire;

    /**
     * Expiry is issue time plus the configured lifetime in milliseconds: expire=7200000 makes a
     * token valid for two hours after issue.
     */
    public String generateToken(Long userId, String username, String role, Long departmentId) {
        Date now = new Date();
        return JWT.create()
                .withSubject(String.valueOf(userId))
                .withClaim("username", username)
                .withClaim("role", role)
                .withClaim("departmentId", departmentId)
                .withIssuedAt(now)
                .withExpiresAt(new Date(now.getTime() + expire))
                .sign(Algorithm.HMAC256(secret));
    }

    /**
     * 校验Token，无效或过期时返回null
     */
    public DecodedJWT verifyToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        try {
            // A new verifier is built on each call; JWTVerificationException covers a bad
            // signature, a malformed token and expiry, and all of them return null.
            return JWT.require(Algorithm.HMAC256(secret)).build().verify(token);
        } catch (JWTVerificationException e) {
            return null;
        }
    }

    public Long getUserId(String token) {
        DecodedJWT jwt = verifyToken(token);
        return jwt != null ? Long.valueOf(jwt.getSubject()) : null;
    }

    public String getUsername(String token) {
        DecodedJWT jwt = verifyToken(token);
        return jwt != null ? jwt.getClaim("username").asString() : null;
    }

    public String getRole(String token) {
        DecodedJWT jwt = verifyToken(token);
        return jwt != null ? jwt.getClaim("role").asString() : null;
    }

    public boolean isTokenExpired(String token) {
        try {
            // Decodes the token without verifying it, so this reports the expiry of any
            // well-formed token; an unparsable token, or one without exp, counts as expired.
            Date expiresAt = JWT.decode(token).getExpiresAt();
            return expiresAt == null || expiresAt.before(new Date());
        } catch (Exception e) {
            return true;
        }
    }
}
