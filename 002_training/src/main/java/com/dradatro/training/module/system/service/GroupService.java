package com.dradatro.training.module.system.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.dradatro.training.module.system.dto.GroupDTO;
import com.dradatro.training.module.system.entity.Group;
import com.dradatro.training.module.system.vo.GroupVO;

import java.util.List;

/**
 * 小组服务接口
 */
public interface GroupService extends IService<Group> {

    /**
     * 查询小组列表
     */
    List<GroupVO> listGroups(Long departmentId);

    /**
     * 获取小组详情
     */
    GroupVO getGroupDetail(Long id);

    /**
     * 创建小组
     */
    Long createGroup(GroupDTO dto);

    /**
     * 更新小组
     */
    void updateGroup(GroupDTO dto);

    /**
     * 删除小组
     */
    void deleteGroup(Long id);
}
