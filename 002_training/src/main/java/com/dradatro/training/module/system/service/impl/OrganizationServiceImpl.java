/*
 * Builds a three-level organization tree of centers, departments and groups as OrgTreeVO nodes.
 * getOrgTree loads every center and getOrgTreeByCenter loads one by id, and both hand each center
 * to buildCenterNode. buildCenterNode queries that center's departments and calls
 * buildDepartmentNode for each, which in turn queries that department's groups. Each level is
 * sorted by sort order and then by id. Each node records its level type and its parent's id. The
 * queries run one per center and one per department, so 3 centers holding 10 departments cost 1 +
 * 3 + 10 selects.
 */
package com.dradatro.training.module.system.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.system.entity.Center;
import com.dradatro.training.module.system.entity.Department;
import com.dradatro.training.module.system.entity.Group;
import com.dradatro.training.module.system.mapper.CenterMapper;
import com.dradatro.training.module.system.mapper.DepartmentMapper;
import com.dradatro.training.module.system.mapper.GroupMapper;
import com.dradatro.training.module.system.service.OrganizationService;
import com.dradatro.training.module.system.vo.OrgTreeVO;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * 组织架构服务实现类
 */
@Service
@RequiredArgsConstructor
public class OrganizationServiceImpl implements OrganizationService {

    /**
     * One mapper per level. They are only read here and never written.
     */
    private final CenterMapper centerMapper;
    private final DepartmentMapper departmentMapper;
    private final GroupMapper groupMapper;

    @Override
    public List<OrgTreeVO> getOrgTree() {
        List<OrgTreeVO> tree = new ArrayList<>();

        // 查询所有中心
        LambdaQueryWrapper<Center> centerQuery = new LambdaQueryWrapper<>();
        // Id is the tie-breaker, so centers that share a sortOrder keep a stable order; two
        // centers with sortOrder 1 come out by ascending id.
        centerQuery.orderByAsc(Center::getSortOrder)
                .orderByAsc(Center::getId);
        List<Center> centers = centerMapper.selectList(centerQuery);

        for (Center center : centers) {
            // Each center node is returned with its whole subtree already filled before the next
            // center is built.
            tree.add(buildCenterNode(center));
        }

        return tree;
    }

    @Override
    public OrgTreeVO getOrgTreeByCenter(Long centerId) {
        // An unknown id gives null here, which becomes a DATA_NOT_FOUND error instead of an empty
        // node.
        Center center = centerMapper.selectById(centerId);
        if (center == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "中心不存在");
        }

        return buildCenterNode(center);
    }

    /**
     * 构建中心节点
     */
    private OrgTreeVO buildCenterNode(Center center) {
        OrgTreeVO centerNode = new OrgTreeVO();
        centerNode.setId(center.getId());
        centerNode.setName(center.getName());
        centerNode.setType("CENTER");
        // Centers are the roots, so parentId stays null.
        centerNode.setParentId(null);
        centerNode.setSortOrder(center.getSortOrder());

        // 查询该中心下的所有部门
        LambdaQueryWrapper<Department> deptQuery = new LambdaQueryWrapper<>();
        // Only departments whose centerId equals this center are loaded. A center with no
        // departments still gets an empty, non-null children list.
        deptQuery.eq(Department::getCenterId, center.getId())
                .orderByAsc(Department::getSortOrder)
                .orderByAsc(Department::getId);
        List<Department> departments = departmentMapper.selectList(deptQuery);

        List<OrgTreeVO> deptNodes = new ArrayList<>();
        for (Department department : departments) {
            deptNodes.add(buildDepartmentNode(department, center.getId()));
        }

        centerNode.setChildren(deptNodes);
        return centerNode;
    }

    /**
     * 构建部门节点
     */
    private OrgTreeVO buildDepartmentNode(Department department, Long centerId) {
        OrgTreeVO deptNode = new OrgTreeVO();
        deptNode.setId(department.getId());
        deptNode.setName(department.getName());
        deptNode.setType("DEPARTMENT");
        // The parent id is the center id passed in, not a value read back from the department row.
        deptNode.setParentId(centerId);
        deptNode.setSortOrder(department.getSortOrder());

        // 查询该部门下的所有小组
        LambdaQueryWrapper<Group> groupQuery = new LambdaQueryWrapper<>();
        groupQuery.eq(Group::getDepartmentId, department.getId())
                .orderByAsc(Group::getSortOrder)
                .orderByAsc(Group::getId);
        List<Group> groups = groupMapper.selectList(groupQuery);

        List<OrgTreeVO> groupNodes = new ArrayList<>();
        for (Group group : groups) {
            OrgTreeVO groupNode = new OrgTreeVO();
            groupNode.setId(group.getId());
            groupNode.setName(group.getName());
            groupNode.setType("GROUP");
            groupNode.setParentId(department.getId());
            groupNode.setSortOrder(group.getSortOrder());
            // Groups are leaves. The empty list keeps children non-null at every level of the
            // tree.
            groupNode.setChildren(new ArrayList<>());
            groupNodes.add(groupNode);
        }

        deptNode.setChildren(groupNodes);
        return deptNode;
    }
}
