/*
 * Adds a per-user credit total query from sys_user_credits to the standard MyBatis-Plus CRUD
 * mapper for UserCredits.
 */
package com.dradatro.training.module.system.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dradatro.training.module.system.entity.UserCredits;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * COALESCE makes a user with no rows yield 0 instead of SQL NULL, which the primitive int return
 * could not hold.
 */
@Mapper
public interface UserCreditsMapper extends BaseMapper<UserCredits> {

    /**
     * 根据用户ID统计积分总和
     *
     * @param userId 用户ID
     * @return 积分总和
     */
    @Select("SELECT COALESCE(SUM(credits), 0) FROM sys_user_credits WHERE user_id = #{userId}")
    int sumCreditsByUser(@Param("userId") Long userId);
}
