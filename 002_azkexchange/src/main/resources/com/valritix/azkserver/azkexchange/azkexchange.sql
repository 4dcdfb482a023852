-- The exchange module's table: one row for each document sent in a packet, closed when it is restored.
Create Table If Not Exists Exch_Document(
    Exch_Name Varchar(255),
    Exch_Date Timestamp,
    Exch_Packet Bigint,
    Exch_Number Bigint,
    Exch_DocumentRef Bigint,
    Exch_ClassRef Bigint,
    Exch_Create_UserRef Bigint,
    Exch_Restore Int Default 0 Not Null,
    Exch_Restore_UserRef Bigint
);
