package com.dradatro.training.module.system.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.module.system.dto.LecturerDTO;
import com.dradatro.training.module.system.dto.LecturerQueryDTO;
import com.dradatro.training.module.system.entity.Lecturer;
import com.dradatro.training.module.system.vo.LecturerVO;

/**
 * 讲师服务接口
 */
public interface LecturerService extends IService<Lecturer> {

    /**
     * 分页查询讲师
     */
    PageResult<LecturerVO> pageLecturers(LecturerQueryDTO queryDTO);

    /**
     * 获取讲师详情
     */
    LecturerVO getLecturerDetail(Long id);

    /**
     * 创建讲师
     */
    Long createLecturer(LecturerDTO dto);

    /**
     * 更新讲师
     */
    void updateLecturer(Long id, LecturerDTO dto);

    /**
     * 删除讲师
     */
    void deleteLecturer(Long id);

    /**
     * 启用讲师
     */
    void enableLecturer(Long id);

    /**
     * 禁用讲师
     */
    void disableLecturer(Long id);
}
