/*
 * Holds one support ticket summary with its status, last message and update time, plus optional
 * details of the assigned agent.
 */
package com.solvavo.solvavo.models;

public class SupportTicket {
    private String id;
    private String status;
    private String lastMessage;
    private String updatedAt;
    private String agent_id;
    private String agentName;
    private String agentAvatar;

    public SupportTicket(String id, String status, String lastMessage, String updatedAt) {
        // Shorter form for tickets without an agent: the agent id, name and avatar are all null.
        this(id, status, lastMessage, updatedAt, null, null, null);
    }

    public SupportTicket(String id, String status, String lastMessage, String updatedAt,
                         String agentId, String agentName, String agentAvatar) {
        this.id = id;
        this.status = status;
        this.lastMessage = lastMessage;
        this.updatedAt = updatedAt;
        // The agentId parameter is stored in the agent_id field, which getAgentId reads.
        this.agent_id = agentId;
        this.agentName = agentName;
        this.agentAvatar = agentAvatar;
    }

    /**
     * The agent fields have no setters, so agent details stay as given at construction.
     */
    public String getAgentAvatar() { return agentAvatar; }
    public String getAgentId() { return agent_id; }
    public String getAgentName() { return agentName; }
    public String getId() { return id; }
    public String getLastMessage() { return lastMessage; }
    public String getStatus() { return status; }
    public String getUpdatedAt() { return updatedAt; }
    public void setId(String id) { this.id = id; }
    public void setLastMessage(String lastMessage) { this.lastMessage = lastMessage; }
    public void setStatus(String status) { this.status = status; }
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }
}
