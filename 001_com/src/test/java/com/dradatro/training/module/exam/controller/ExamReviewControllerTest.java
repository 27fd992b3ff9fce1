/*
 * Tests the review endpoints of the exam controller through a standalone MockMvc, with no Spring
 * context: Mockito supplies the two service mocks and injects them into the controller. setUp
 * wraps that controller together with the global exception handler. Each test stubs the service,
 * opens a static mock of UserContextHolder when the endpoint needs the caller's identity, sends
 * the request, and then checks the HTTP status and the JSON result envelope. The static mock must
 * stay open for the whole perform call, because the controller reads the context while it handles
 * the request.
 */
package com.dradatro.training.module.exam.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dradatro.training.common.context.UserContext;
import com.dradatro.training.common.context.UserContextHolder;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.exception.GlobalExceptionHandler;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.exam.dto.ReviewSubmitDTO;
import com.dradatro.training.module.exam.service.ExamRecordService;
import com.dradatro.training.module.exam.service.ExamService;
import com.dradatro.training.module.student.vo.ExamRecordVO;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * 批改接口 Controller 层测试。
 * <p>Mock：ExamService / ExamRecordService（Service 层）。
 * UserContext 通过静态 Mock UserContextHolder 注入。
 */
@ExtendWith(MockitoExtension.class)
@DisplayName("批改接口 Controller 测试")
class ExamReviewControllerTest {

    /**
     * Built again in setUp for every test, so it always wraps the controller that holds that
     * test's fresh mocks.
     */
    private MockMvc mockMvc;
    /**
     * Turns DTOs into JSON request bodies. findAndRegisterModules adds any Jackson modules found
     * on the classpath, so types such as java.time values serialize as the server expects.
     */
    private ObjectMapper objectMapper;

    @Mock private ExamService examService;
    @Mock private ExamRecordService examRecordService;
    /**
     * MockitoExtension creates the mocks and this controller before setUp runs, so examController
     * is already non-null when standaloneSetup receives it.
     */
    @InjectMocks private ExamController examController;

    /**
     * Fixed IDs let the tests check that the controller passes the path variable and the context
     * fields through unchanged; the values themselves carry no meaning.
     */
    private static final Long EXAM_ID    = 100L;
    private static final Long RECORD_ID  = 300L;
    private static final Long USER_ID    = 99L;
    private static final Long DEPT_ID    = 1L;

    @BeforeEach
    void setUp() {
        objectMapper = new ObjectMapper();
        objectMapper.findAndRegisterModules();
        // Without setControllerAdvice, a BusinessException thrown by the service would not be
        // turned into the code and message body that the last test asserts on.
        mockMvc = MockMvcBuilders
                .standaloneSetup(examController)
                .setControllerAdvice(new GlobalExceptionHandler())
                .build();
    }

    // ─── 辅助：构建 UserContext ───────────────────────────────────────────────

    private UserContext buildContext(String role) {
        // Only the role changes between callers; the user and department IDs are the constants
        // that verify later expects to reach the service.
        UserContext ctx = new UserContext();
        ctx.setUserId(USER_ID);
        ctx.setRole(role);
        ctx.setDepartmentId(DEPT_ID);
        return ctx;
    }

    /**
     * One item, questionId 5 with score 20, which is non-negative and so passes validation. The
     * success test and the service-error test share it, so any failure there can only come from
     * the stubbed service.
     */
    private ReviewSubmitDTO buildValidDto() {
        ReviewSubmitDTO dto = new ReviewSubmitDTO();
        ReviewSubmitDTO.EssayScoreItem item = new ReviewSubmitDTO.EssayScoreItem();
        item.setQuestionId(5L);
        item.setScore(20);
        dto.setScores(List.of(item));
        return dto;
    }

    // ─── GET /{examId}/records/pending-review ────────────────────────────────

    @Nested
    @DisplayName("GET /{examId}/records/pending-review")
    class ListPendingReviewTest {

        /**
         * The stub returns one VO, and $.data[0] confirms that the controller wraps the list in
         * the data field of the result envelope.
         */
        @Test
        @DisplayName("正常返回待批改列表 — HTTP 200")
        void listPendingReview_success() throws Exception {
            ExamRecordVO vo = new ExamRecordVO();
            vo.setId(RECORD_ID);
            vo.setReviewStatus("PENDING_REVIEW");
            when(examRecordService.listPendingReview(EXAM_ID)).thenReturn(List.of(vo));

            mockMvc.perform(get("/api/exam/{examId}/records/pending-review", EXAM_ID))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()))
                    .andExpect(jsonPath("$.data[0].reviewStatus").value("PENDING_REVIEW"));
        }

        @Test
        @DisplayName("无待批改记录 — 返回空列表")
        void listPendingReview_empty() throws Exception {
            // isArray plus isEmpty check that an empty result is serialized as [] rather than null
            // or a missing field.
            when(examRecordService.listPendingReview(EXAM_ID)).thenReturn(List.of());

            mockMvc.perform(get("/api/exam/{examId}/records/pending-review", EXAM_ID))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.data").isArray())
                    .andExpect(jsonPath("$.data").isEmpty());
        }
    }

    // ─── POST /record/{recordId}/review ─────────────────────────────────────

    @Nested
    @DisplayName("POST /record/{recordId}/review")
    class SubmitReviewTest {

        @Test
        @DisplayName("ADMIN 正常提交批改 — HTTP 200")
        void submitReview_admin_success() throws Exception {
            // submitReview is void, so doNothing is needed. The loose matchers let the stub apply
            // to any arguments, and the exact values are checked only afterwards by verify.
            doNothing().when(examRecordService).submitReview(
                    anyLong(), any(), anyLong(), anyString(), anyLong());

            // Static mocks apply only to the current thread and only inside this try block.
            // MockMvc dispatches on the same thread, so the controller sees the stubbed context,
            // and closing the block restores the real holder.
            try (MockedStatic<UserContextHolder> mocked = mockStatic(UserContextHolder.class)) {
                mocked.when(UserContextHolder::getContext).thenReturn(buildContext("ADMIN"));

                mockMvc.perform(post("/api/exam/record/{recordId}/review", RECORD_ID)
                                .contentType(MediaType.APPLICATION_JSON)
                                .content(objectMapper.writeValueAsString(buildValidDto())))
                        .andExpect(status().isOk())
                        .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()));
            }

            // This runs after the static mock is closed, which is fine because examRecordService
            // is an ordinary mock. It confirms that the record ID came from the path while the
            // user, role and department came from the context.
            verify(examRecordService).submitReview(eq(RECORD_ID), any(ReviewSubmitDTO.class),
                    eq(USER_ID), eq("ADMIN"), eq(DEPT_ID));
        }

        /**
         * The body reaches the controller with an empty scores list. Only the 400 status is
         * asserted; the response body is not inspected.
         */
        @Test
        @DisplayName("scores 为空列表 — Bean Validation 返回 400")
        void submitReview_emptyScores_returns400() throws Exception {
            ReviewSubmitDTO dto = new ReviewSubmitDTO();
            dto.setScores(List.of()); // 空列表 → 校验失败

            try (MockedStatic<UserContextHolder> mocked = mockStatic(UserContextHolder.class)) {
                mocked.when(UserContextHolder::getContext).thenReturn(buildContext("ADMIN"));

                mockMvc.perform(post("/api/exam/record/{recordId}/review", RECORD_ID)
                                .contentType(MediaType.APPLICATION_JSON)
                                .content(objectMapper.writeValueAsString(dto)))
                        .andExpect(status().isBadRequest());
            }
        }

        @Test
        @DisplayName("scores 为 null — Bean Validation 返回 400")
        void submitReview_nullScores_returns400() throws Exception {
            // A DTO with no scores set serializes with scores as null, and the test expects
            // validation to reject it the same way as an empty list.
            ReviewSubmitDTO dto = new ReviewSubmitDTO(); // scores = null

            try (MockedStatic<UserContextHolder> mocked = mockStatic(UserContextHolder.class)) {
                mocked.when(UserContextHolder::getContext).thenReturn(buildContext("ADMIN"));

                mockMvc.perform(post("/api/exam/record/{recordId}/review", RECORD_ID)
                                .contentType(MediaType.APPLICATION_JSON)
                                .content(objectMapper.writeValueAsString(dto)))
                        .andExpect(status().isBadRequest());
            }
        }

        @Test
        @DisplayName("score 为负数 — Bean Validation 返回 400")
        void submitReview_negativeScore_returns400() throws Exception {
            // The item is otherwise valid, so the 400 can only come from the single score of -1.
            ReviewSubmitDTO dto = new ReviewSubmitDTO();
            ReviewSubmitDTO.EssayScoreItem item = new ReviewSubmitDTO.EssayScoreItem();
            item.setQuestionId(5L);
            item.setScore(-1); // 负数 → 校验失败
            dto.setScores(List.of(item));

            try (MockedStatic<UserContextHolder> mocked = mockStatic(UserContextHolder.class)) {
                mocked.when(UserContextHolder::getContext).thenReturn(buildContext("ADMIN"));

                mockMvc.perform(post("/api/exam/record/{recordId}/review", RECORD_ID)
                                .contentType(MediaType.APPLICATION_JSON)
                                .content(objectMapper.writeValueAsString(dto)))
                        .andExpect(status().isBadRequest());
            }
        }

        @Test
        @DisplayName("Service 抛 BAD_REQUEST（分值超范围）— HTTP 200 + body.code=400")
        void submitReview_serviceThrowsBadRequest_bodyCode400() throws Exception {
            // Makes the service fail after validation has passed, using buildValidDto, so this
            // test exercises the exception handler rather than Bean Validation.
            doThrow(new BusinessException(ResultCode.BAD_REQUEST, "得分超出该题满分范围"))
                    .when(examRecordService).submitReview(anyLong(), any(), anyLong(), anyString(), anyLong());

            try (MockedStatic<UserContextHolder> mocked = mockStatic(UserContextHolder.class)) {
                mocked.when(UserContextHolder::getContext).thenReturn(buildContext("ADMIN"));

                // The assertions expect the exception's result code in $.code and its message text
                // copied unchanged into $.message.
                mockMvc.perform(post("/api/exam/record/{recordId}/review", RECORD_ID)
                                .contentType(MediaType.APPLICATION_JSON)
                                .content(objectMapper.writeValueAsString(buildValidDto())))
                        .andExpect(status().isOk()) // BusinessException → GlobalExceptionHandler → HTTP 200
                        .andExpect(jsonPath("$.code").value(ResultCode.BAD_REQUEST.getCode()))
                        .andExpect(jsonPath("$.message").value("得分超出该题满分范围"));
            }
        }
    }
}
