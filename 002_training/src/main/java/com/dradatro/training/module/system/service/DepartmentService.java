package com.dradatro.training.module.system.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.dradatro.training.module.system.dto.DepartmentDTO;
import com.dradatro.training.module.system.entity.Department;
import com.dradatro.training.module.system.vo.DepartmentVO;

import java.util.List;

/**
 * 部门服务接口
 */
public interface DepartmentService extends IService<Department> {

    /**
     * 查询部门列表
     */
    List<DepartmentVO> listDepartments(Long centerId);

    /**
     * 获取部门详情
     */
    DepartmentVO getDepartmentDetail(Long id);

    /**
     * 创建部门
     */
    Long createDepartment(DepartmentDTO dto);

    /**
     * 更新部门
     */
    void updateDepartment(DepartmentDTO dto);

    /**
     * 删除部门
     */
    void deleteDepartment(Long id);
}
