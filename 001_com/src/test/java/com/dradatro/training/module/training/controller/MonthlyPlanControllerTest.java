/*
 * Checks MonthlyPlanController's request mapping and response wrapping without a Spring context.
 * Mockito builds a mock MonthlyPlanService and injects it into the controller, and setUp wraps
 * that controller in a standalone MockMvc. Each test follows the same pattern: stub one service
 * method, perform a request, assert HTTP 200 and the envelope's code or data, then verify the
 * service method ran exactly once. setUp depends on MockitoExtension having injected the mocks
 * first, because it hands the injected controller to MockMvc.
 */
package com.dradatro.training.module.training.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.training.dto.MonthlyPlanDTO;
import com.dradatro.training.module.training.dto.MonthlyPlanQueryDTO;
import com.dradatro.training.module.training.service.MonthlyPlanService;
import com.dradatro.training.module.training.vo.MonthlyPlanVO;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@ExtendWith(MockitoExtension.class)
@DisplayName("MonthlyPlanController 测试")
class MonthlyPlanControllerTest {

    /**
     * Rebuilt in setUp before every test, so no request state carries over between tests.
     */
    private MockMvc mockMvc;
    private ObjectMapper objectMapper;

    @Mock
    private MonthlyPlanService monthlyPlanService;

    @InjectMocks
    private MonthlyPlanController monthlyPlanController;

    private static final String BASE_URL = "/api/training/monthly-plan";

    @BeforeEach
    void setUp() {
        objectMapper = new ObjectMapper();
        // Registers any Jackson modules found on the classpath so that DTO fields of types such as
        // java.time values can be written as JSON.
        objectMapper.findAndRegisterModules();
        // Standalone setup registers only this controller, so these tests exercise its mappings
        // and argument binding, not the rest of the web configuration.
        mockMvc = MockMvcBuilders.standaloneSetup(monthlyPlanController).build();
    }

    @Test
    @DisplayName("GET /page - 分页查询应返回200")
    void page_ShouldReturnOk() throws Exception {
        // Total is set to 1 so that the $.data.total assertion below has a known value to compare
        // against.
        PageResult<MonthlyPlanVO> pageResult = new PageResult<>();
        pageResult.setCurrent(1L);
        pageResult.setSize(10L);
        pageResult.setTotal(1L);
        pageResult.setRecords(List.of(new MonthlyPlanVO()));

        // any() is needed because the controller binds a fresh query DTO from the request, which
        // would not equal an instance created here.
        when(monthlyPlanService.pageMonthlyPlans(any(MonthlyPlanQueryDTO.class))).thenReturn(pageResult);

        // Sends no query parameters, so the bound DTO keeps its defaults; the test checks only
        // that binding and delegation succeed.
        mockMvc.perform(get(BASE_URL + "/page"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()))
                .andExpect(jsonPath("$.data.total").value(1));

        verify(monthlyPlanService, times(1)).pageMonthlyPlans(any(MonthlyPlanQueryDTO.class));
    }

    @Test
    @DisplayName("GET /{id} - 获取详情应返回200")
    void detail_ShouldReturnOk() throws Exception {
        MonthlyPlanVO vo = new MonthlyPlanVO();
        vo.setId(1L);
        vo.setPlanName("6月Java培训");

        // The stub uses the literal 1L; the "/1" path segment is converted to Long 1, which equals
        // it, so the stub matches.
        when(monthlyPlanService.getMonthlyPlanDetail(1L)).thenReturn(vo);

        mockMvc.perform(get(BASE_URL + "/1"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()))
                .andExpect(jsonPath("$.data.id").value(1))
                .andExpect(jsonPath("$.data.planName").value("6月Java培训"));

        verify(monthlyPlanService, times(1)).getMonthlyPlanDetail(1L);
    }

    @Test
    @DisplayName("POST - 创建月度计划应返回200和ID")
    void create_ShouldReturnOkWithId() throws Exception {
        // The request body is this DTO written as JSON. The controller receives a separately
        // deserialized copy, which is why the stub and the verification match with any() rather
        // than this instance.
        MonthlyPlanDTO dto = new MonthlyPlanDTO();
        dto.setPlanName("月度计划A");
        dto.setPlanMonth("2026-06");
        dto.setTrainingTheme("Java进阶");
        dto.setTrainingForm(0);
        dto.setPurpose("提升能力");
        dto.setTrainingYearMonth("2026-06");
        dto.setTraineeCount(20);
        dto.setSessionCount(3);
        dto.setExecuteDepartmentId(1L);
        dto.setResponsiblePersonId(2L);
        dto.setExecutorIds(List.of(3L));

        // The stubbed id 400 should come back unchanged as $.data, proving the controller passes
        // the service's return value through.
        when(monthlyPlanService.createMonthlyPlan(any(MonthlyPlanDTO.class))).thenReturn(400L);

        mockMvc.perform(post(BASE_URL)
                .contentType(MediaType.APPLICATION_JSON)
                .content(objectMapper.writeValueAsString(dto)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()))
                .andExpect(jsonPath("$.data").value(400));

        verify(monthlyPlanService, times(1)).createMonthlyPlan(any(MonthlyPlanDTO.class));
    }

    @Test
    @DisplayName("PUT - 更新月度计划应返回200")
    void update_ShouldReturnOk() throws Exception {
        MonthlyPlanDTO dto = new MonthlyPlanDTO();
        // PUT has no id in its path, so the id must be set in the body.
        dto.setId(1L);
        dto.setPlanName("更新后月度计划");
        dto.setPlanMonth("2026-07");
        dto.setTrainingTheme("更新主题");
        dto.setTrainingForm(1);
        dto.setPurpose("更新目的");
        dto.setTrainingYearMonth("2026-07");
        dto.setTraineeCount(15);
        dto.setSessionCount(2);
        dto.setExecuteDepartmentId(1L);
        dto.setResponsiblePersonId(2L);
        dto.setExecutorIds(List.of(3L));

        // Mock void methods already do nothing by default; this line states that expectation, and
        // verify below confirms the call.
        doNothing().when(monthlyPlanService).updateMonthlyPlan(any(MonthlyPlanDTO.class));

        mockMvc.perform(put(BASE_URL)
                .contentType(MediaType.APPLICATION_JSON)
                .content(objectMapper.writeValueAsString(dto)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()));

        verify(monthlyPlanService, times(1)).updateMonthlyPlan(any(MonthlyPlanDTO.class));
    }

    @Test
    @DisplayName("DELETE /{id} - 删除月度计划应返回200")
    void delete_ShouldReturnOk() throws Exception {
        // The path id 1 must convert to exactly 1L for this stub and the later verification to
        // match.
        doNothing().when(monthlyPlanService).deleteMonthlyPlan(1L);

        mockMvc.perform(delete(BASE_URL + "/1"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()));

        verify(monthlyPlanService, times(1)).deleteMonthlyPlan(1L);
    }
}
