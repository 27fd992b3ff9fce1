/*
 * Serves the organization structure as trees built by OrganizationService: either the full set as
 * a list of tree nodes or the single tree under one center, each wrapped in Result.
 */
package com.dradatro.training.module.system.controller;

import com.dradatro.training.common.result.Result;
import com.dradatro.training.module.system.service.OrganizationService;
import com.dradatro.training.module.system.vo.OrgTreeVO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "组织架构", description = "组织架构树接口")
@RestController
@RequestMapping("/api/system/org")
public class OrganizationController {

    private final OrganizationService organizationService;

    public OrganizationController(OrganizationService organizationService) {
        this.organizationService = organizationService;
    }

    /**
     * Takes no parameters, so every caller receives the same full structure from the service.
     */
    @Operation(summary = "获取完整组织架构树")
    @GetMapping("/tree")
    public Result<List<OrgTreeVO>> getOrgTree() {
        return Result.success(organizationService.getOrgTree());
    }

    /**
     * A centerId that is not a number fails Spring's conversion to Long before the service is
     * called; what an unknown id returns is left to the service.
     */
    @Operation(summary = "获取指定中心的组织架构树")
    @GetMapping("/tree/{centerId}")
    public Result<OrgTreeVO> getOrgTreeByCenter(@PathVariable Long centerId) {
        return Result.success(organizationService.getOrgTreeByCenter(centerId));
    }
}
