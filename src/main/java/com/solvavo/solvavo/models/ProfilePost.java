/*
 * Plain holder for one post shown on a profile, built with the default constructor and filled
 * through setters. Every field starts as null, 0 or 0.0 until it is set. Only getThumbnail adds
 * logic; every other member reads or writes a single field.
 */
package com.solvavo.solvavo.models;

public class ProfilePost {
    private int id;
    private String name;
    private String profile;
    /**
     * Numeric amount, read and written as a double with no rounding or formatting here.
     */
    private double amount;
    private String status;
    private String postImage;
    private String thumbnail;
    private String watermark;
    private String isVerified;
    private String upload_time;
    private String created_at;
    private String rejectionReason;

    //Getters
    public double getAmount() {
        return amount;
    }

    public String getCreated_at() {
        return created_at;
    }

    public int getId() {
        return id;
    }

    public String getIsVerified() {
        return isVerified;
    }

    public String getName() {
        return name;
    }

    public String getPostImage() {
        return postImage;
    }

    public String getProfile() {
        return profile;
    }

    public String getRejectionReason() {
        return rejectionReason;
    }

    public String getStatus() {
        return status;
    }

    public String getThumbnail() {
        // Falls back to postImage only when thumbnail is null. An empty thumbnail string is
        // returned as is, and if both are null the result is null.
        return thumbnail != null ? thumbnail : postImage;
    }

    public String getUpload_time() {
        return upload_time;
    }

    public String getWatermark() {
        return watermark;
    }

    //Setters
    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsVerified(String isVerified) {
        this.isVerified = isVerified;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPostImage(String postImage) {
        this.postImage = postImage;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public void setRejectionReason(String rejectionReason) {
        this.rejectionReason = rejectionReason;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setThumbnail(String thumbnail) {
        // Setting null makes getThumbnail return postImage again.
        this.thumbnail = thumbnail;
    }

    public void setUpload_time(String upload_time) {
        this.upload_time = upload_time;
    }

    public void setWatermark(String watermark) {
        this.watermark = watermark;
    }
}
