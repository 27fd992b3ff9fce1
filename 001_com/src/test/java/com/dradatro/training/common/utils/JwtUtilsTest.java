/*
 * Unit tests for JwtUtils that build it without Spring, inject a signing secret and a lifetime by
 * reflection, and check a full round trip: tokens made by generateToken are read back through
 * verifyToken, getUserId, getUsername, getRole and isTokenExpired. Each nested group runs against
 * the instance rebuilt in setUp before every test. A few tests build a second JwtUtils with a
 * different secret or a negative lifetime to make tokens the main instance must reject or report
 * as expired. Invalid, empty, null or altered input is expected to give null from the getters and
 * true from isTokenExpired, never an exception.
 */
package com.dradatro.training.common.utils;

import com.auth0.jwt.interfaces.DecodedJWT;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * JWT工具类测试
 *
 * 测试覆盖：
 * - 生成Token
 * - 验证Token（有效、无效、篡改、错误密钥）
 * - 获取用户信息（用户ID、用户名、角色）
 * - Token过期判断
 *
 */
@DisplayName("JWT工具类测试")
class JwtUtilsTest {

    private JwtUtils jwtUtils;

    /**
     * The expired-token test signs with this same secret on purpose, so that only the expiry, not
     * the signature, can make its token fail.
     */
    private static final String TEST_SECRET = "test-secret-key-for-jwt-signing-2026";
    private static final long TEST_EXPIRE = 3600000L; // 1小时

    @BeforeEach
    void setUp() {
        jwtUtils = new JwtUtils();
        // The fields are set by name at runtime, so renaming secret or expire in JwtUtils breaks
        // this setup only when the tests run, not at compile time.
        ReflectionTestUtils.setField(jwtUtils, "secret", TEST_SECRET);
        ReflectionTestUtils.setField(jwtUtils, "expire", TEST_EXPIRE);
    }

    @Nested
    @DisplayName("生成Token测试")
    class GenerateTokenTest {

        @Test
        @DisplayName("正常生成Token - 应返回有效的JWT字符串")
        void generateToken_ValidInput_ReturnsToken() {
            // Given
            Long userId = 1L;
            String username = "admin";
            String role = "ADMIN";

            // When
            String token = jwtUtils.generateToken(userId, username, role, 1L);

            // Then
            assertThat(token).isNotNull();
            assertThat(token).isNotEmpty();
            // split takes a regex, so the dot must be escaped; an unescaped "." would match every
            // character and the size check would not count segments.
            assertThat(token.split("\\.")).hasSize(3); // JWT格式：header.payload.signature
        }

        @Test
        @DisplayName("不同用户生成不同Token")
        void generateToken_DifferentUsers_ReturnsDifferentTokens() {
            // Given
            String token1 = jwtUtils.generateToken(1L, "user1", "ADMIN", 1L);
            // Subject, username, role and department all differ here, so equal tokens would mean
            // the claims are not being encoded.
            String token2 = jwtUtils.generateToken(2L, "user2", "STUDENT", 2L);

            // Then
            assertThat(token1).isNotEqualTo(token2);
        }

        @Test
        @DisplayName("同一用户多次生成Token - JWT时间戳精度为秒，同秒内生成的Token可能相同")
        void generateToken_SameUser_TokensContainSameUserInfo() throws InterruptedException {
            // Given
            Long userId = 1L;
            String username = "admin";
            String role = "ADMIN";

            // When
            String token1 = jwtUtils.generateToken(userId, username, role, 1L);
            // JWT iat and exp are whole seconds, so two tokens made within the same second with
            // the same input can be byte-for-byte equal; waiting 1100 ms, just over one second,
            // forces a different iat and therefore a different token.
            Thread.sleep(1100); // 等待超过1秒，确保时间戳不同
            String token2 = jwtUtils.generateToken(userId, username, role, 1L);

            // Then
            // 验证两个Token都包含相同的用户信息
            assertThat(jwtUtils.getUserId(token1)).isEqualTo(userId);
            assertThat(jwtUtils.getUserId(token2)).isEqualTo(userId);
            assertThat(jwtUtils.getUsername(token1)).isEqualTo(username);
            assertThat(jwtUtils.getUsername(token2)).isEqualTo(username);
            // 时间戳不同，Token应不同
            assertThat(token1).isNotEqualTo(token2);
        }
    }

    @Nested
    @DisplayName("验证Token测试")
    class VerifyTokenTest {

        @Test
        @DisplayName("有效Token - 应返回DecodedJWT")
        void verifyToken_ValidToken_ReturnsDecodedJWT() {
            // Given
            String token = jwtUtils.generateToken(1L, "admin", "ADMIN", 1L);

            // When
            DecodedJWT jwt = jwtUtils.verifyToken(token);

            // Then
            assertThat(jwt).isNotNull();
            // The user ID is carried as the JWT subject in string form, so 1L must read back as
            // "1".
            assertThat(jwt.getSubject()).isEqualTo("1");
            assertThat(jwt.getClaim("username").asString()).isEqualTo("admin");
            assertThat(jwt.getClaim("role").asString()).isEqualTo("ADMIN");
            // The department ID passed to generateToken comes back as a numeric claim readable
            // with asLong.
            assertThat(jwt.getClaim("departmentId").asLong()).isEqualTo(1L);
        }

        /**
         * The input has the three dot-separated parts of a JWT, so it gets past a simple shape
         * check and must be rejected when it is decoded.
         */
        @Test
        @DisplayName("无效Token - 应返回null")
        void verifyToken_InvalidToken_ReturnsNull() {
            // Given
            String invalidToken = "invalid.token.here";

            // When
            DecodedJWT jwt = jwtUtils.verifyToken(invalidToken);

            // Then
            assertThat(jwt).isNull();
        }

        @Test
        @DisplayName("空Token - 应返回null")
        void verifyToken_EmptyToken_ReturnsNull() {
            // When
            DecodedJWT jwt = jwtUtils.verifyToken("");

            // Then
            assertThat(jwt).isNull();
        }

        /**
         * Null must yield null rather than an exception, so callers can pass a missing header
         * value straight in.
         */
        @Test
        @DisplayName("null Token - 应返回null")
        void verifyToken_NullToken_ReturnsNull() {
            // When
            DecodedJWT jwt = jwtUtils.verifyToken(null);

            // Then
            assertThat(jwt).isNull();
        }

        @Test
        @DisplayName("被篡改的Token - 应返回null")
        void verifyToken_TamperedToken_ReturnsNull() {
            // Given - 生成一个有效token，然后替换其末尾5个字符
            String validToken = jwtUtils.generateToken(1L, "admin", "ADMIN", 1L);
            // Replacing the last five characters changes the signature segment, so the header and
            // payload still decode but the signature check must fail.
            String tamperedToken = validToken.substring(0, validToken.length() - 5) + "xxxxx";

            // When
            DecodedJWT jwt = jwtUtils.verifyToken(tamperedToken);

            // Then
            assertThat(jwt).isNull();
        }

        @Test
        @DisplayName("使用错误密钥签名的Token - 应返回null")
        void verifyToken_WrongSecret_ReturnsNull() {
            // Given - 使用不同密钥生成Token
            JwtUtils otherJwtUtils = new JwtUtils();
            // Only the secret differs from the main instance; the same lifetime keeps expiry from
            // being the reason for rejection.
            ReflectionTestUtils.setField(otherJwtUtils, "secret", "different-secret-key");
            ReflectionTestUtils.setField(otherJwtUtils, "expire", TEST_EXPIRE);

            String tokenWithWrongSecret = otherJwtUtils.generateToken(1L, "admin", "ADMIN", 1L);

            // When - 使用原密钥的jwtUtils验证
            DecodedJWT jwt = jwtUtils.verifyToken(tokenWithWrongSecret);

            // Then
            assertThat(jwt).isNull();
        }
    }

    @Nested
    @DisplayName("获取用户ID测试")
    class GetUserIdTest {

        @Test
        @DisplayName("有效Token - 应返回正确的用户ID")
        void getUserId_ValidToken_ReturnsUserId() {
            // Given
            Long expectedUserId = 123L;
            // A null department ID is allowed; the subject must still parse back to 123.
            String token = jwtUtils.generateToken(expectedUserId, "testuser", "STUDENT", null);

            // When
            Long userId = jwtUtils.getUserId(token);

            // Then
            assertThat(userId).isEqualTo(expectedUserId);
        }

        @Test
        @DisplayName("无效Token - 应返回null")
        void getUserId_InvalidToken_ReturnsNull() {
            // When
            Long userId = jwtUtils.getUserId("invalid.token");

            // Then
            assertThat(userId).isNull();
        }
    }

    @Nested
    @DisplayName("获取用户名测试")
    class GetUsernameTest {

        @Test
        @DisplayName("有效Token - 应返回正确的用户名")
        void getUsername_ValidToken_ReturnsUsername() {
            // Given
            String expectedUsername = "testuser";
            String token = jwtUtils.generateToken(1L, expectedUsername, "ADMIN", null);

            // When
            String username = jwtUtils.getUsername(token);

            // Then
            assertThat(username).isEqualTo(expectedUsername);
        }

        @Test
        @DisplayName("无效Token - 应返回null")
        void getUsername_InvalidToken_ReturnsNull() {
            // When
            String username = jwtUtils.getUsername("invalid.token");

            // Then
            assertThat(username).isNull();
        }
    }

    @Nested
    @DisplayName("获取角色测试")
    class GetRoleTest {

        @Test
        @DisplayName("有效Token - 应返回正确的角色")
        void getRole_ValidToken_ReturnsRole() {
            // Given
            String expectedRole = "ADMIN";
            String token = jwtUtils.generateToken(1L, "admin", expectedRole, null);

            // When
            String role = jwtUtils.getRole(token);

            // Then
            assertThat(role).isEqualTo(expectedRole);
        }

        @Test
        @DisplayName("不同角色Token - 应返回对应角色")
        void getRole_DifferentRoles_ReturnsCorrectRole() {
            // Given & When & Then
            assertThat(jwtUtils.getRole(jwtUtils.generateToken(1L, "u1", "ADMIN", null))).isEqualTo("ADMIN");
            assertThat(jwtUtils.getRole(jwtUtils.generateToken(2L, "u2", "LECTURER", null))).isEqualTo("LECTURER");
            assertThat(jwtUtils.getRole(jwtUtils.generateToken(3L, "u3", "STUDENT", null))).isEqualTo("STUDENT");
        }
    }

    @Nested
    @DisplayName("Token过期测试")
    class IsTokenExpiredTest {

        @Test
        @DisplayName("未过期Token - 应返回false")
        void isTokenExpired_ValidToken_ReturnsFalse() {
            // Given
            String token = jwtUtils.generateToken(1L, "admin", "ADMIN", null);

            // When
            boolean expired = jwtUtils.isTokenExpired(token);

            // Then
            assertThat(expired).isFalse();
        }

        @Test
        @DisplayName("过期Token - 应返回true")
        void isTokenExpired_ExpiredToken_ReturnsTrue() {
            // Given - 创建一个过期时间为负的JwtUtils
            JwtUtils expiredJwtUtils = new JwtUtils();
            ReflectionTestUtils.setField(expiredJwtUtils, "secret", TEST_SECRET);
            // A negative lifetime puts exp one second before iat, so the token is born expired.
            ReflectionTestUtils.setField(expiredJwtUtils, "expire", -1000L); // 已过期1秒

            // The token is made by the second instance but checked by the main one; both share
            // TEST_SECRET, so its signature is valid and only the past exp can make it count as
            // expired.
            String expiredToken = expiredJwtUtils.generateToken(1L, "admin", "ADMIN", null);

            // When
            boolean expired = jwtUtils.isTokenExpired(expiredToken);

            // Then
            assertThat(expired).isTrue();
        }

        /**
         * A token that cannot be read is reported as expired, so callers cannot tell malformed
         * from timed-out through this method.
         */
        @Test
        @DisplayName("无效Token - 应返回true")
        void isTokenExpired_InvalidToken_ReturnsTrue() {
            // When
            boolean expired = jwtUtils.isTokenExpired("invalid.token");

            // Then
            assertThat(expired).isTrue();
        }
    }

    @Nested
    @DisplayName("Token完整性测试")
    class TokenIntegrityTest {

        @Test
        @DisplayName("Token应包含所有必要信息")
        void token_ContainsAllClaims() {
            // Given
            Long userId = 999L;
            String username = "fulluser";
            String role = "LECTURER";
            // departmentId is left null here and not asserted below; this test checks only the
            // subject, username, role and the two timestamps.
            Long departmentId = null;

            // When
            String token = jwtUtils.generateToken(userId, username, role, departmentId);
            DecodedJWT jwt = jwtUtils.verifyToken(token);

            // Then
            assertThat(jwt).isNotNull();
            assertThat(jwt.getSubject()).isEqualTo("999");
            assertThat(jwt.getClaim("username").asString()).isEqualTo(username);
            assertThat(jwt.getClaim("role").asString()).isEqualTo(role);
            assertThat(jwt.getIssuedAt()).isNotNull();
            assertThat(jwt.getExpiresAt()).isNotNull();
            // With TEST_EXPIRE at 3,600,000 ms, exp should fall one hour after iat; a zero or
            // negative lifetime would fail this check.
            assertThat(jwt.getExpiresAt()).isAfter(jwt.getIssuedAt());
        }
    }
}
