/*
 * Handles user administration over REST under /api/system/user, with each handler passing its
 * path, query or body input straight to UserService. Handlers wrap the service's return value in
 * Result, or return an empty success Result for commands. The only state is the service reference,
 * so the service decides all filtering and lookup behaviour.
 */
package com.dradatro.training.module.system.controller;

import com.dradatro.training.common.annotation.RequireRole;
import com.dradatro.training.common.enums.UserRole;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.Result;
import com.dradatro.training.module.system.dto.PasswordDTO;
import com.dradatro.training.module.system.dto.UserDTO;
import com.dradatro.training.module.system.dto.UserQueryDTO;
import com.dradatro.training.module.system.service.UserService;
import com.dradatro.training.module.system.vo.UserVO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * RequireRole at class level names ADMIN and LECTURER once for every handler below instead of
 * repeating the list on each method.
 */
@Tag(name = "用户管理", description = "用户CRUD接口")
@RestController
@RequestMapping("/api/system/user")
@RequireRole({UserRole.ADMIN, UserRole.LECTURER})
public class UserController {

    private final UserService userService;

    public UserController(UserService userService) {
        this.userService = userService;
    }

    // UserQueryDTO has no @RequestBody, so Spring binds its fields from query parameters by name,
    // and any parameter that is missing leaves its field at the default.
    @Operation(summary = "分页查询用户列表")
    @GetMapping("/page")
    public Result<PageResult<UserVO>> page(UserQueryDTO queryDTO) {
        return Result.success(userService.pageUsers(queryDTO));
    }

    // Spring matches the literal /list ahead of the /{id} pattern, so GET /list never reaches
    // detail; role is null when it is omitted.
    @Operation(summary = "获取用户列表（当前用户部门）")
    @GetMapping("/list")
    public Result<List<UserVO>> list(@RequestParam(required = false) String role) {
        return Result.success(userService.listUsers(role));
    }

    @Operation(summary = "获取用户详情")
    @GetMapping("/{id}")
    public Result<UserVO> detail(@PathVariable Long id) {
        return Result.success(userService.getUserDetail(id));
    }

    @Operation(summary = "创建用户")
    @PostMapping
    public Result<Long> create(@Valid @RequestBody UserDTO dto) {
        return Result.success(userService.createUser(dto));
    }

    // The mapping has no id segment, so the request body alone identifies which user is changed.
    @Operation(summary = "更新用户")
    @PutMapping
    public Result<Void> update(@Valid @RequestBody UserDTO dto) {
        userService.updateUser(dto);
        return Result.success();
    }

    @Operation(summary = "删除用户")
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        userService.deleteUser(id);
        return Result.success();
    }

    // Enable and disable are separate PUT routes with no body, and the target user comes only from
    // the path.
    @Operation(summary = "启用用户")
    @PutMapping("/{id}/enable")
    public Result<Void> enable(@PathVariable Long id) {
        userService.enableUser(id);
        return Result.success();
    }

    @Operation(summary = "禁用用户")
    @PutMapping("/{id}/disable")
    public Result<Void> disable(@PathVariable Long id) {
        userService.disableUser(id);
        return Result.success();
    }

    // The literal /password/reset cannot collide with /{id}/enable or /{id}/disable because their
    // final segments differ.
    @Operation(summary = "重置密码")
    @PutMapping("/password/reset")
    public Result<Void> resetPassword(@Valid @RequestBody PasswordDTO dto) {
        userService.resetPassword(dto);
        return Result.success();
    }

    @Operation(summary = "根据部门获取用户列表")
    @GetMapping("/list/department/{departmentId}")
    public Result<List<UserVO>> listByDepartment(@PathVariable Long departmentId) {
        return Result.success(userService.listUsersByDepartment(departmentId));
    }

    @Operation(summary = "根据小组获取用户列表")
    @GetMapping("/list/group/{groupId}")
    public Result<List<UserVO>> listByGroup(@PathVariable Long groupId) {
        return Result.success(userService.listUsersByGroup(groupId));
    }

    // The role is passed on as the raw path text without being converted to UserRole here, and
    // departmentId is null when it is not supplied.
    @Operation(summary = "根据角色获取用户列表")
    @GetMapping("/list/role/{role}")
    public Result<List<UserVO>> listByRole(@PathVariable String role,
                                           @Parameter(description = "部门ID（可选）")
                                           @RequestParam(required = false) Long departmentId) {
        return Result.success(userService.listUsersByRole(role, departmentId));
    }
}
