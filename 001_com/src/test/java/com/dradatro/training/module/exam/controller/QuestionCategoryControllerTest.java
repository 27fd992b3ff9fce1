/*
 * Exercises the question-category REST controller through a standalone MockMvc, with the service
 * replaced by a Mockito mock and the global exception handler attached as controller advice. Each
 * test stubs one service call, sends an HTTP request, and checks the JSON envelope's code, data
 * and message fields. Most tests then verify that the stubbed call happened exactly once.
 * MockitoExtension must create and inject the mock before setUp builds MockMvc around the
 * controller. Business failures are stubbed as thrown BusinessException instances, and the tests
 * show they come back as HTTP 200 with the error carried in the body's code.
 */
package com.dradatro.training.module.exam.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.exception.GlobalExceptionHandler;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.exam.dto.QuestionCategoryDTO;
import com.dradatro.training.module.exam.service.QuestionCategoryService;
import com.dradatro.training.module.exam.vo.QuestionCategoryVO;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.result.MockMvcResultMatchers;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * 题目分类控制器单元测试
 */
@ExtendWith(MockitoExtension.class)
@DisplayName("题目分类控制器测试")
class QuestionCategoryControllerTest {

    /**
     * Rebuilt in every setUp, so no request state carries over between tests, nested ones
     * included.
     */
    private MockMvc mockMvc;

    /**
     * Only serializes request-body DTOs; responses are read back through jsonPath rather than
     * deserialized.
     */
    private ObjectMapper objectMapper;

    /**
     * Created fresh per test by MockitoExtension; with its strict stubbing, a stub whose arguments
     * never match the real call makes the test fail.
     */
    @Mock
    private QuestionCategoryService questionCategoryService;

    /**
     * Gets the mock service injected before setUp runs, which is what lets setUp wrap this
     * instance in MockMvc.
     */
    @InjectMocks
    private QuestionCategoryController questionCategoryController;

    /**
     * Prefix shared by every endpoint under test; the detail and delete tests append the id as a
     * path segment.
     */
    private static final String BASE_URL = "/api/exam/question-category";

    /**
     * Root node of the fixture tree, reused by the detail and list tests as a single category.
     */
    private QuestionCategoryVO mockCategoryVO;

    /**
     * Single-root tree wrapping mockCategoryVO, returned by the tree stubs.
     */
    private List<QuestionCategoryVO> mockCategoryTree;

    @BeforeEach
    void setUp() {
        // Registers whatever Jackson modules are on the classpath before any DTO is written as a
        // request body.
        objectMapper = new ObjectMapper();
        objectMapper.findAndRegisterModules();
        // Standalone setup skips the Spring context, so the exception handler has to be attached
        // by hand; without it a thrown BusinessException would not become a JSON body with a code.
        mockMvc = MockMvcBuilders.standaloneSetup(questionCategoryController)
                .setControllerAdvice(new GlobalExceptionHandler())
                .build();

        // 构建模拟分类数据
        mockCategoryVO = new QuestionCategoryVO();
        // Root category: parentId 0 marks top level, and questionCount 10 is what the detail test
        // asserts.
        mockCategoryVO.setId(1L);
        mockCategoryVO.setName("安全知识");
        mockCategoryVO.setParentId(0L);
        mockCategoryVO.setDepartmentId(1L);
        mockCategoryVO.setDepartmentName("测试部门");
        mockCategoryVO.setSortOrder(0);
        mockCategoryVO.setQuestionCount(10);
        mockCategoryVO.setCreateTime(LocalDateTime.now());

        // Child node: parentId 1 points at the root, and it is given an empty, not null, children
        // list.
        QuestionCategoryVO childVO = new QuestionCategoryVO();
        childVO.setId(2L);
        childVO.setName("消防安全");
        childVO.setParentId(1L);
        childVO.setParentName("安全知识");
        childVO.setDepartmentId(1L);
        childVO.setSortOrder(1);
        childVO.setQuestionCount(5);
        childVO.setChildren(new ArrayList<>());

        // Links the child under the root, so the tree response nests it at data[0].children[0].
        mockCategoryVO.setChildren(List.of(childVO));

        // A tree with one root whose single child sits one level down.
        mockCategoryTree = List.of(mockCategoryVO);
    }

    // ==================== GET /tree 测试 ====================

    @Nested
    @DisplayName("GET /tree - 获取分类树")
    class GetTreeTest {

        /**
         * The stub matches only a null argument, so this also proves that a missing departmentId
         * reaches the service as null.
         */
        @Test
        @DisplayName("无参数获取全部分类树 - 应返回200")
        void getTree_NoParams_ReturnsOk() throws Exception {
            // Arrange
            when(questionCategoryService.getCategoryTree(null)).thenReturn(mockCategoryTree);

            // Act & Assert
            mockMvc.perform(MockMvcRequestBuilders.get(BASE_URL + "/tree"))
                    .andExpect(MockMvcResultMatchers.status().isOk())
                    .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()))
                    .andExpect(jsonPath("$.data").isArray())
                    .andExpect(jsonPath("$.data[0].name").value("安全知识"))
                    .andExpect(jsonPath("$.data[0].children").isArray())
                    .andExpect(jsonPath("$.data[0].children[0].name").value("消防安全"));

            // Confirms the controller called the tree service once and did not retry or fan out.
            verify(questionCategoryService, times(1)).getCategoryTree(null);
        }

        /**
         * The query string "1" must bind to the Long 1L, or the stub would not match.
         */
        @Test
        @DisplayName("按部门ID筛选分类树 - 应返回200")
        void getTree_WithDepartmentId_ReturnsOk() throws Exception {
            // Arrange
            when(questionCategoryService.getCategoryTree(1L)).thenReturn(mockCategoryTree);

            // Act & Assert
            mockMvc.perform(MockMvcRequestBuilders.get(BASE_URL + "/tree")
                            .param("departmentId", "1"))
                    .andExpect(MockMvcResultMatchers.status().isOk())
                    .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()))
                    .andExpect(jsonPath("$.data").isArray());

            // Confirms the converted department id reached the service unchanged.
            verify(questionCategoryService, times(1)).getCategoryTree(1L);
        }

        /**
         * any() also matches null, so this stub covers the parameterless request; an empty service
         * result must still serialize as [] rather than null.
         */
        @Test
        @DisplayName("空数据应返回空数组")
        void getTree_EmptyData_ReturnsEmptyArray() throws Exception {
            // Arrange
            when(questionCategoryService.getCategoryTree(any())).thenReturn(new ArrayList<>());

            // Act & Assert
            mockMvc.perform(MockMvcRequestBuilders.get(BASE_URL + "/tree"))
                    .andExpect(MockMvcResultMatchers.status().isOk())
                    .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()))
                    .andExpect(jsonPath("$.data").isArray())
                    .andExpect(jsonPath("$.data").isEmpty());
        }
    }

    // ==================== GET /list 测试 ====================

    @Nested
    @DisplayName("GET /list - 获取分类列表")
    class GetListTest {

        /**
         * Same null-parameter pattern as the tree test, applied to the flat list endpoint.
         */
        @Test
        @DisplayName("获取分类列表 - 应返回200")
        void getList_ReturnsOk() throws Exception {
            // Arrange
            List<QuestionCategoryVO> list = List.of(mockCategoryVO);
            // Only a null filter matches, since the request sends no query parameter.
            when(questionCategoryService.listCategories(null)).thenReturn(list);

            // Act & Assert
            mockMvc.perform(MockMvcRequestBuilders.get(BASE_URL + "/list"))
                    .andExpect(MockMvcResultMatchers.status().isOk())
                    .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()))
                    .andExpect(jsonPath("$.data").isArray())
                    .andExpect(jsonPath("$.data[0].id").value(1));

            // Checks the flat list was fetched once, with the null filter.
            verify(questionCategoryService, times(1)).listCategories(null);
        }
    }

    // ==================== GET /{id} 测试 ====================

    @Nested
    @DisplayName("GET /{id} - 获取分类详情")
    class GetDetailTest {

        /**
         * The path id 1 must convert to 1L to hit the stub; data.id compares as the JSON number 1.
         */
        @Test
        @DisplayName("获取存在的分类详情 - 应返回200")
        void getDetail_Exists_ReturnsOk() throws Exception {
            // Arrange
            when(questionCategoryService.getCategoryDetail(1L)).thenReturn(mockCategoryVO);

            // Act & Assert
            mockMvc.perform(MockMvcRequestBuilders.get(BASE_URL + "/1"))
                    .andExpect(MockMvcResultMatchers.status().isOk())
                    .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()))
                    .andExpect(jsonPath("$.data.id").value(1))
                    .andExpect(jsonPath("$.data.name").value("安全知识"))
                    .andExpect(jsonPath("$.data.questionCount").value(10));

            // Checks the detail lookup ran once for id 1.
            verify(questionCategoryService, times(1)).getCategoryDetail(1L);
        }

        /**
         * The service throws for id 999; the handler answers HTTP 200 with CATEGORY_NOT_FOUND's
         * code in the body, so callers must inspect code, not status.
         */
        @Test
        @DisplayName("获取不存在的分类详情 - 应返回业务错误码")
        void getDetail_NotExists_ReturnsNotFound() throws Exception {
            // Arrange
            when(questionCategoryService.getCategoryDetail(999L))
                    .thenThrow(new BusinessException(ResultCode.CATEGORY_NOT_FOUND));

            // Act & Assert
            mockMvc.perform(MockMvcRequestBuilders.get(BASE_URL + "/999"))
                    .andExpect(MockMvcResultMatchers.status().isOk())
                    .andExpect(jsonPath("$.code").value(ResultCode.CATEGORY_NOT_FOUND.getCode()));
        }
    }

    // ==================== POST / 测试 ====================

    @Nested
    @DisplayName("POST / - 创建分类")
    class CreateTest {

        /**
         * The DTO travels as JSON and is rebuilt by the controller, so the stubs match it with
         * any() rather than by equality.
         */
        @Test
        @DisplayName("有效数据创建分类 - 应返回200")
        void create_ValidData_ReturnsOk() throws Exception {
            // Arrange
            QuestionCategoryDTO dto = new QuestionCategoryDTO();
            dto.setName("新分类");
            dto.setDepartmentId(1L);
            dto.setParentId(0L);
            dto.setSortOrder(0);

            // The value returned by the service is the new id; the response's data field must echo
            // it as 100.
            when(questionCategoryService.createCategory(any(QuestionCategoryDTO.class))).thenReturn(100L);

            // Act & Assert
            mockMvc.perform(MockMvcRequestBuilders.post(BASE_URL)
                            .contentType(MediaType.APPLICATION_JSON)
                            .content(objectMapper.writeValueAsString(dto)))
                    .andExpect(MockMvcResultMatchers.status().isOk())
                    .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()))
                    .andExpect(jsonPath("$.data").value(100));

            // Checks create ran once for the posted category.
            verify(questionCategoryService, times(1)).createCategory(any(QuestionCategoryDTO.class));
        }

        /**
         * The custom message given to BusinessException must reach the response message field
         * unchanged, alongside DATA_EXISTS's code.
         */
        @Test
        @DisplayName("同名分类已存在应返回业务错误")
        void create_DuplicateName_ReturnsBusinessError() throws Exception {
            // Arrange
            QuestionCategoryDTO dto = new QuestionCategoryDTO();
            dto.setName("已存在分类");
            dto.setDepartmentId(1L);
            dto.setParentId(0L);

            when(questionCategoryService.createCategory(any(QuestionCategoryDTO.class)))
                    .thenThrow(new BusinessException(ResultCode.DATA_EXISTS, "该级别下已存在同名分类"));

            // Act & Assert
            mockMvc.perform(MockMvcRequestBuilders.post(BASE_URL)
                            .contentType(MediaType.APPLICATION_JSON)
                            .content(objectMapper.writeValueAsString(dto)))
                    .andExpect(MockMvcResultMatchers.status().isOk())
                    .andExpect(jsonPath("$.code").value(ResultCode.DATA_EXISTS.getCode()))
                    .andExpect(jsonPath("$.message").value("该级别下已存在同名分类"));
        }
    }

    // ==================== PUT / 测试 ====================

    @Nested
    @DisplayName("PUT / - 更新分类")
    class UpdateTest {

        /**
         * updateCategory returns void, so it is stubbed with doNothing().when(...) and the
         * response is checked only for the success code.
         */
        @Test
        @DisplayName("有效数据更新分类 - 应返回200")
        void update_ValidData_ReturnsOk() throws Exception {
            // Arrange
            QuestionCategoryDTO dto = new QuestionCategoryDTO();
            dto.setId(1L);
            dto.setName("更新后的名称");
            dto.setDepartmentId(1L);
            dto.setParentId(0L);

            // Void methods cannot go through when(...).thenReturn, hence the doNothing form.
            doNothing().when(questionCategoryService).updateCategory(any(QuestionCategoryDTO.class));

            // Act & Assert
            mockMvc.perform(MockMvcRequestBuilders.put(BASE_URL)
                            .contentType(MediaType.APPLICATION_JSON)
                            .content(objectMapper.writeValueAsString(dto)))
                    .andExpect(MockMvcResultMatchers.status().isOk())
                    .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()));

            // Checks update ran once for the sent category.
            verify(questionCategoryService, times(1)).updateCategory(any(QuestionCategoryDTO.class));
        }

        /**
         * doThrow stubs the void update to fail; the error surfaces as CATEGORY_NOT_FOUND's code
         * under HTTP 200.
         */
        @Test
        @DisplayName("分类不存在应返回业务错误")
        void update_NotExists_ReturnsBusinessError() throws Exception {
            // Arrange
            QuestionCategoryDTO dto = new QuestionCategoryDTO();
            dto.setId(999L);
            dto.setName("更新名称");
            dto.setDepartmentId(1L);

            doThrow(new BusinessException(ResultCode.CATEGORY_NOT_FOUND))
                    .when(questionCategoryService).updateCategory(any(QuestionCategoryDTO.class));

            // Act & Assert
            mockMvc.perform(MockMvcRequestBuilders.put(BASE_URL)
                            .contentType(MediaType.APPLICATION_JSON)
                            .content(objectMapper.writeValueAsString(dto)))
                    .andExpect(MockMvcResultMatchers.status().isOk())
                    .andExpect(jsonPath("$.code").value(ResultCode.CATEGORY_NOT_FOUND.getCode()));
        }
    }

    // ==================== DELETE /{id} 测试 ====================

    @Nested
    @DisplayName("DELETE /{id} - 删除分类")
    class DeleteTest {

        /**
         * Deleting id 1 succeeds only because the mock is told to do nothing; this test checks the
         * success envelope and a single delete call.
         */
        @Test
        @DisplayName("删除存在且无依赖的分类 - 应返回200")
        void delete_ValidCategory_ReturnsOk() throws Exception {
            // Arrange
            doNothing().when(questionCategoryService).deleteCategory(1L);

            // Act & Assert
            mockMvc.perform(MockMvcRequestBuilders.delete(BASE_URL + "/1"))
                    .andExpect(MockMvcResultMatchers.status().isOk())
                    .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()));

            // Checks the delete call received id 1.
            verify(questionCategoryService, times(1)).deleteCategory(1L);
        }

        /**
         * Blocked by child categories; the test checks the DATA_REFERENCED code and the exact
         * message text.
         */
        @Test
        @DisplayName("删除有子分类的分类 - 应返回业务错误")
        void delete_HasChildren_ReturnsBusinessError() throws Exception {
            // Arrange
            doThrow(new BusinessException(ResultCode.DATA_REFERENCED, "该分类下存在子分类，无法删除"))
                    .when(questionCategoryService).deleteCategory(1L);

            // Act & Assert
            mockMvc.perform(MockMvcRequestBuilders.delete(BASE_URL + "/1"))
                    .andExpect(MockMvcResultMatchers.status().isOk())
                    .andExpect(jsonPath("$.code").value(ResultCode.DATA_REFERENCED.getCode()))
                    .andExpect(jsonPath("$.message").value("该分类下存在子分类，无法删除"));
        }

        /**
         * Uses id 2, the child node, with the same DATA_REFERENCED code as the child-category
         * case; only the message tells the two refusals apart.
         */
        @Test
        @DisplayName("删除有关联题目的分类 - 应返回业务错误")
        void delete_HasQuestions_ReturnsBusinessError() throws Exception {
            // Arrange
            doThrow(new BusinessException(ResultCode.DATA_REFERENCED, "该分类下存在题目，无法删除"))
                    .when(questionCategoryService).deleteCategory(2L);

            // Act & Assert
            mockMvc.perform(MockMvcRequestBuilders.delete(BASE_URL + "/2"))
                    .andExpect(MockMvcResultMatchers.status().isOk())
                    .andExpect(jsonPath("$.code").value(ResultCode.DATA_REFERENCED.getCode()))
                    .andExpect(jsonPath("$.message").value("该分类下存在题目，无法删除"));
        }

        /**
         * Not-found delete: the HTTP status stays 200 and the body's code is CATEGORY_NOT_FOUND.
         */
        @Test
        @DisplayName("删除不存在的分类 - 应返回404")
        void delete_NotExists_ReturnsNotFound() throws Exception {
            // Arrange
            doThrow(new BusinessException(ResultCode.CATEGORY_NOT_FOUND))
                    .when(questionCategoryService).deleteCategory(999L);

            // Act & Assert
            mockMvc.perform(MockMvcRequestBuilders.delete(BASE_URL + "/999"))
                    .andExpect(MockMvcResultMatchers.status().isOk())
                    .andExpect(jsonPath("$.code").value(ResultCode.CATEGORY_NOT_FOUND.getCode()));
        }
    }
}
