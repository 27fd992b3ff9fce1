/*
 * Drives AnnualPlanController through MockMvc in standalone mode with a Mockito mock in place of
 * AnnualPlanService, checking one success path per endpoint. Each test stubs the service, sends a
 * request to the mapped URL, asserts HTTP 200 with the success code in $.code plus any payload
 * under $.data, then verifies the service was called exactly once. setUp rebuilds the mapper and
 * MockMvc before every test so nothing carries across tests.
 */
package com.dradatro.training.module.training.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.training.dto.AnnualPlanDTO;
import com.dradatro.training.module.training.dto.AnnualPlanQueryDTO;
import com.dradatro.training.module.training.dto.BatchGenerateAnnualPlanDTO;
import com.dradatro.training.module.training.service.AnnualPlanService;
import com.dradatro.training.module.training.vo.AnnualPlanVO;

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

/**
 * AnnualPlanController 单元测试
 *
 * <p>使用 standaloneSetup + MockitoExtension 测试年度计划管理接口的请求处理、
 * 参数绑定和响应结构是否正确。Service 层被 mock，仅验证 Controller 层逻辑。</p>
 */
@ExtendWith(MockitoExtension.class)
@DisplayName("AnnualPlanController 测试")
class AnnualPlanControllerTest {

    private MockMvc mockMvc;

    private ObjectMapper objectMapper;

    @Mock
    private AnnualPlanService annualPlanService;

    /**
     * Mockito builds the controller through its constructor, passing the mock declared above as
     * the service.
     */
    @InjectMocks
    private AnnualPlanController annualPlanController;

    private static final String BASE_URL = "/api/training/annual-plan";

    @BeforeEach
    void setUp() {
        objectMapper = new ObjectMapper();
        // Registers any Jackson modules found on the classpath before this mapper serializes
        // request bodies.
        objectMapper.findAndRegisterModules();

        // Standalone setup wires only this controller instance, which already holds the mock,
        // without loading a Spring context.
        mockMvc = MockMvcBuilders.standaloneSetup(annualPlanController).build();
    }

    // ==================== 分页查询 ====================

    @Test
    @DisplayName("GET /page - 分页查询应返回200")
    void page_ShouldReturnOk() throws Exception {
        PageResult<AnnualPlanVO> pageResult = new PageResult<>();
        pageResult.setCurrent(1L);
        pageResult.setSize(10L);
        // Total is set to 1 so the assertion on $.data.total below has a known value to find.
        pageResult.setTotal(1L);
        pageResult.setRecords(List.of(new AnnualPlanVO()));

        // any() is needed because Spring builds a fresh query DTO for the request, so no instance
        // held here could match it.
        when(annualPlanService.pageAnnualPlans(any(AnnualPlanQueryDTO.class)))
                .thenReturn(pageResult);

        mockMvc.perform(get(BASE_URL + "/page"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()))
                .andExpect(jsonPath("$.data.total").value(1));

        // times(1) fails the test if the controller calls the service more than once or not at all
        // for one request.
        verify(annualPlanService, times(1)).pageAnnualPlans(any(AnnualPlanQueryDTO.class));
    }

    // ==================== 获取详情 ====================

    @Test
    @DisplayName("GET /{id} - 获取详情应返回200")
    void detail_ShouldReturnOk() throws Exception {
        AnnualPlanVO vo = new AnnualPlanVO();
        vo.setId(1L);
        vo.setPlanName("2026年度计划");

        // The stub is tied to 1L, matching the /1 path segment; a different id would leave the
        // stub unmatched, which the strict stubbing of MockitoExtension reports as a failure.
        when(annualPlanService.getAnnualPlanDetail(1L)).thenReturn(vo);

        mockMvc.perform(get(BASE_URL + "/1"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()))
                .andExpect(jsonPath("$.data.id").value(1))
                .andExpect(jsonPath("$.data.planName").value("2026年度计划"));

        verify(annualPlanService, times(1)).getAnnualPlanDetail(1L);
    }

    // ==================== 创建 ====================

    @Test
    @DisplayName("POST - 创建年度计划应返回200和ID")
    void create_ShouldReturnOkWithId() throws Exception {
        AnnualPlanDTO dto = new AnnualPlanDTO();
        dto.setPlanName("年度计划A");
        dto.setPlanYear(2026);
        dto.setTrainingTheme("Java生态");
        dto.setTrainingForm(0);
        dto.setPurpose("提升能力");
        dto.setTrainingYearMonth("2026-06");
        dto.setTraineeCount(50);
        dto.setSessionCount(10);
        dto.setExecuteDepartmentId(1L);
        dto.setResponsiblePersonId(2L);
        dto.setExecutorIds(List.of(3L, 4L));

        // The returned 200L is the new plan id, not a status code; it is expected back as $.data.
        when(annualPlanService.createAnnualPlan(any(AnnualPlanDTO.class))).thenReturn(200L);

        // Jackson rebuilds the body into a new AnnualPlanDTO on the controller side, so the stub
        // and verify use any() rather than dto itself.
        mockMvc.perform(post(BASE_URL)
                        .contentType(MediaType.APPLICATION_JSON)
                        .content(objectMapper.writeValueAsString(dto)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()))
                .andExpect(jsonPath("$.data").value(200));

        verify(annualPlanService, times(1)).createAnnualPlan(any(AnnualPlanDTO.class));
    }

    // ==================== 更新 ====================

    @Test
    @DisplayName("PUT - 更新年度计划应返回200")
    void update_ShouldReturnOk() throws Exception {
        AnnualPlanDTO dto = new AnnualPlanDTO();
        dto.setId(1L);
        dto.setPlanName("更新后计划");
        dto.setPlanYear(2026);
        dto.setTrainingTheme("更新主题");
        dto.setTrainingForm(1);
        dto.setPurpose("更新目的");
        dto.setTrainingYearMonth("2026-07");
        dto.setTraineeCount(30);
        dto.setSessionCount(5);
        dto.setExecuteDepartmentId(1L);
        dto.setResponsiblePersonId(2L);
        dto.setExecutorIds(List.of(3L));

        // A mock already does nothing on void methods; this stub only spells that out, and the
        // assertions check just $.code because update returns no data.
        doNothing().when(annualPlanService).updateAnnualPlan(any(AnnualPlanDTO.class));

        mockMvc.perform(put(BASE_URL)
                        .contentType(MediaType.APPLICATION_JSON)
                        .content(objectMapper.writeValueAsString(dto)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()));

        verify(annualPlanService, times(1)).updateAnnualPlan(any(AnnualPlanDTO.class));
    }

    // ==================== 删除 ====================

    @Test
    @DisplayName("DELETE /{id} - 删除年度计划应返回200")
    void delete_ShouldReturnOk() throws Exception {
        // Stubbed with the exact id 1L, which the /1 path variable must convert to for the verify
        // below to pass.
        doNothing().when(annualPlanService).deleteAnnualPlan(1L);

        mockMvc.perform(delete(BASE_URL + "/1"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()));

        verify(annualPlanService, times(1)).deleteAnnualPlan(1L);
    }

    // ==================== 批量生成 ====================

    @Test
    @DisplayName("POST /batch-generate - 批量生成应返回200和ID列表")
    void batchGenerate_ShouldReturnOkWithIds() throws Exception {
        BatchGenerateAnnualPlanDTO dto = new BatchGenerateAnnualPlanDTO();
        // Two demand ids go in and two plan ids come back, but the counts are unrelated here; the
        // mock alone decides the output.
        dto.setDemandIds(List.of(10L, 11L));
        dto.setPlanNamePrefix("年度计划");
        dto.setPlanYear(2026);
        dto.setResponsiblePersonId(2L);
        dto.setExecutorIds(List.of(3L, 4L));

        // The ids are checked by index below, so the test relies on the controller passing the
        // list through in order.
        when(annualPlanService.batchGenerateFromDemands(any(BatchGenerateAnnualPlanDTO.class)))
                .thenReturn(List.of(301L, 302L));

        mockMvc.perform(post(BASE_URL + "/batch-generate")
                        .contentType(MediaType.APPLICATION_JSON)
                        .content(objectMapper.writeValueAsString(dto)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()))
                .andExpect(jsonPath("$.data[0]").value(301))
                .andExpect(jsonPath("$.data[1]").value(302));

        verify(annualPlanService, times(1)).batchGenerateFromDemands(any(BatchGenerateAnnualPlanDTO.class));
    }
}
