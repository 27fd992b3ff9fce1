package com.dradatro.training.module.student.service;

import com.dradatro.training.module.student.dto.response.DashboardResponse;

/**
 * 学员首页仪表盘服务接口
 */
public interface StudentDashboardService {

    /**
     * 获取学员首页仪表盘数据
     *
     * @param userId 当前用户ID
     * @param departmentId 部门隔离ID
     * @return 首页聚合数据
     */
    DashboardResponse getDashboard(Long userId, Long departmentId);
}
