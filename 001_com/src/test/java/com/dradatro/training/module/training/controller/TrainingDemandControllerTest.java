/*
 * Drives every endpoint of TrainingDemandController through a standalone MockMvc, with a Mockito
 * mock of TrainingDemandService injected in its place. There are nine tests, one per controller
 * endpoint: the five create/read/update/delete routes plus publish, submit-review, approve and
 * reject. Each test stubs a single service call, checks HTTP 200 and the success code in the JSON
 * envelope (and the data where there is any), then verifies the service was called once with the
 * expected arguments. Because the service is mocked, no state transitions of a demand are
 * exercised here, only the routing and argument passing.
 */
package com.dradatro.training.module.training.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.training.dto.TrainingDemandDTO;
import com.dradatro.training.module.training.dto.TrainingDemandQueryDTO;
import com.dradatro.training.module.training.service.TrainingDemandService;
import com.dradatro.training.module.training.vo.TrainingDemandVO;

import java.time.LocalDate;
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
@DisplayName("TrainingDemandController 测试")
class TrainingDemandControllerTest {

    private MockMvc mockMvc;
    private ObjectMapper objectMapper;

    @Mock
    private TrainingDemandService trainingDemandService;

    @InjectMocks
    private TrainingDemandController trainingDemandController;

    private static final String BASE_URL = "/api/training/demand";

    @BeforeEach
    void setUp() {
        objectMapper = new ObjectMapper();
        // Registers modules found on the classpath. The create and update tests depend on this,
        // because their DTOs hold a LocalDate that must be written into the JSON body.
        objectMapper.findAndRegisterModules();
        // Uses the controller instance that @InjectMocks filled with the mock service;
        // MockitoExtension completes that injection before this method runs.
        mockMvc = MockMvcBuilders.standaloneSetup(trainingDemandController).build();
    }

    @Test
    @DisplayName("GET /page - 分页查询应返回200")
    void page_ShouldReturnOk() throws Exception {
        PageResult<TrainingDemandVO> pageResult = new PageResult<>();
        pageResult.setCurrent(1L);
        pageResult.setSize(10L);
        pageResult.setTotal(1L);
        // A single record with total 1 gives the $.data.total assertion a fixed expected value.
        pageResult.setRecords(List.of(new TrainingDemandVO()));

        // Matches any query DTO because MockMvc binds a new instance from the (empty) query
        // string.
        when(trainingDemandService.pageDemands(any(TrainingDemandQueryDTO.class))).thenReturn(pageResult);

        mockMvc.perform(get(BASE_URL + "/page"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()))
                .andExpect(jsonPath("$.data.total").value(1));

        verify(trainingDemandService, times(1)).pageDemands(any(TrainingDemandQueryDTO.class));
    }

    @Test
    @DisplayName("GET /{id} - 获取详情应返回200")
    void detail_ShouldReturnOk() throws Exception {
        TrainingDemandVO vo = new TrainingDemandVO();
        vo.setId(1L);
        vo.setTitle("Java 培训");

        // The id and title set here must show up as $.data.id and $.data.title, confirming the VO
        // is serialized under the data field.
        when(trainingDemandService.getDemandDetail(1L)).thenReturn(vo);

        mockMvc.perform(get(BASE_URL + "/1"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()))
                .andExpect(jsonPath("$.data.id").value(1))
                .andExpect(jsonPath("$.data.title").value("Java 培训"));

        verify(trainingDemandService, times(1)).getDemandDetail(1L);
    }

    @Test
    @DisplayName("POST - 创建需求应返回200和ID")
    void create_ShouldReturnOkWithId() throws Exception {
        TrainingDemandDTO dto = new TrainingDemandDTO();
        dto.setTitle("测试需求");
        dto.setTrainingForm(0);
        dto.setPurpose("测试目的");
        // The estimated time is a LocalDate, so serializing this DTO relies on the module
        // registration done in setUp.
        dto.setEstimatedTime(LocalDate.of(2026, 6, 15));
        dto.setTraineeCount(10);
        dto.setSessionCount(1);

        // The stubbed id 100 is asserted as $.data below, showing that create returns the
        // service's new id unchanged.
        when(trainingDemandService.createDemand(any(TrainingDemandDTO.class))).thenReturn(100L);

        mockMvc.perform(post(BASE_URL)
                .contentType(MediaType.APPLICATION_JSON)
                .content(objectMapper.writeValueAsString(dto)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()))
                .andExpect(jsonPath("$.data").value(100));

        verify(trainingDemandService, times(1)).createDemand(any(TrainingDemandDTO.class));
    }

    @Test
    @DisplayName("PUT - 更新需求应返回200")
    void update_ShouldReturnOk() throws Exception {
        TrainingDemandDTO dto = new TrainingDemandDTO();
        // The update endpoint takes its id from the body, so the test sets it here instead of in
        // the URL.
        dto.setId(1L);
        dto.setTitle("更新后标题");
        dto.setTrainingForm(1);
        dto.setPurpose("更新后目的");
        dto.setEstimatedTime(LocalDate.of(2026, 7, 1));
        dto.setTraineeCount(20);
        dto.setSessionCount(2);

        doNothing().when(trainingDemandService).updateDemand(any(TrainingDemandDTO.class));

        mockMvc.perform(put(BASE_URL)
                .contentType(MediaType.APPLICATION_JSON)
                .content(objectMapper.writeValueAsString(dto)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()));

        verify(trainingDemandService, times(1)).updateDemand(any(TrainingDemandDTO.class));
    }

    @Test
    @DisplayName("DELETE /{id} - 删除需求应返回200")
    void delete_ShouldReturnOk() throws Exception {
        doNothing().when(trainingDemandService).deleteDemand(1L);

        mockMvc.perform(delete(BASE_URL + "/1"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()));

        verify(trainingDemandService, times(1)).deleteDemand(1L);
    }

    @Test
    @DisplayName("POST /{id}/publish - 发布需求应返回200")
    void publish_ShouldReturnOk() throws Exception {
        // The publish, submit-review and approve tests share one shape: a bodiless POST to
        // /{id}/action, with the path id converted to 1L and passed to the matching service
        // method.
        doNothing().when(trainingDemandService).publishDemand(1L);

        mockMvc.perform(post(BASE_URL + "/1/publish"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()));

        verify(trainingDemandService, times(1)).publishDemand(1L);
    }

    @Test
    @DisplayName("POST /{id}/submit-review - 提交审批应返回200")
    void submitReview_ShouldReturnOk() throws Exception {
        doNothing().when(trainingDemandService).submitReview(1L);

        mockMvc.perform(post(BASE_URL + "/1/submit-review"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()));

        verify(trainingDemandService, times(1)).submitReview(1L);
    }

    @Test
    @DisplayName("POST /{id}/approve - 审批通过应返回200")
    void approve_ShouldReturnOk() throws Exception {
        doNothing().when(trainingDemandService).approveDemand(1L);

        mockMvc.perform(post(BASE_URL + "/1/approve"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()));

        verify(trainingDemandService, times(1)).approveDemand(1L);
    }

    @Test
    @DisplayName("POST /{id}/reject - 审批驳回应返回200")
    void reject_ShouldReturnOk() throws Exception {
        // Stubbing and verifying with the exact remark text checks that the request parameter
        // reaches the service unchanged, not just that some call happened.
        doNothing().when(trainingDemandService).rejectDemand(1L, "预算不足");

        // The remark is sent as a request parameter, which satisfies the controller's required
        // @RequestParam. Leaving it out would make binding fail before the service is called.
        mockMvc.perform(post(BASE_URL + "/1/reject")
                .param("remark", "预算不足"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(ResultCode.SUCCESS.getCode()));

        verify(trainingDemandService, times(1)).rejectDemand(1L, "预算不足");
    }
}
