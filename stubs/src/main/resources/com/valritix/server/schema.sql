-- Schema of the document server's stand-in: created only where missing, so a file database keeps its data.
Create Table If Not Exists SysUser(Id Bigint Primary Key, RealName Varchar(255));
Create Table If Not Exists SysParam(Name Varchar(255) Primary Key, ParamValue Varchar(4000));
Create Table If Not Exists SysParamBudget(Budget_Id Bigint, PageName Varchar(255), ParamName Varchar(255), ParamValue Varchar(4000), Primary Key(Budget_Id, PageName, ParamName));
Create Table If Not Exists DocumentAccess(User_Id Bigint, DocumentClass_Id Bigint, AccessMode Int, Primary Key(User_Id, DocumentClass_Id));
Create Table If Not Exists DocumentAction(User_Id Bigint, DocumentClass_Id Bigint, Action Varchar(255), Status Varchar(255));
-- The table that holds the documents of each class.
Create Table If Not Exists DocumentClass(Id Bigint Primary Key, TableName Varchar(255));
Create Table If Not Exists PayOrder(Id Bigint Primary Key, DocumentClass_Id Bigint, Document_Id Bigint, Budget_Id Bigint, Version Int, ExtStatus_Id Int Default 0, Foreign_Key Varchar(255), Guid_Fk Varchar(255));
Create Table If Not Exists IncOrder(Id Bigint Primary Key, DocumentClass_Id Bigint, Document_Id Bigint, Budget_Id Bigint, Version Int, ExtStatus_Id Int Default 0, Foreign_Key Varchar(255), Guid_Fk Varchar(255));
Create Table If Not Exists BudgOrder(Id Bigint Primary Key, DocumentClass_Id Bigint, Document_Id Bigint, Budget_Id Bigint, Version Int, ExtStatus_Id Int Default 0, Foreign_Key Varchar(255), Guid_Fk Varchar(255));
Create Table If Not Exists SrcAdvice(Id Bigint Primary Key, DocumentClass_Id Bigint, Document_Id Bigint, Budget_Id Bigint, Version Int, ExtStatus_Id Int Default 0, Foreign_Key Varchar(255), Guid_Fk Varchar(255));
Create Table If Not Exists PayRequest(Id Bigint Primary Key, DocumentClass_Id Bigint, Document_Id Bigint, Budget_Id Bigint, Version Int, ExtStatus_Id Int Default 0, Foreign_Key Varchar(255), Guid_Fk Varchar(255));
Create Table If Not Exists SrcRequest(Id Bigint Primary Key, DocumentClass_Id Bigint, Document_Id Bigint, Budget_Id Bigint, Version Int, ExtStatus_Id Int Default 0, Foreign_Key Varchar(255), Guid_Fk Varchar(255));
Create Table If Not Exists KbkDetail(Id Bigint Primary Key, DocumentClass_Id Bigint, Document_Id Bigint, Budget_Id Bigint, Version Int, ExtStatus_Id Int Default 0, Foreign_Key Varchar(255), Guid_Fk Varchar(255));
Create Table If Not Exists TargetGrantOper(Id Bigint Primary Key, DocumentClass_Id Bigint, Document_Id Bigint, Budget_Id Bigint, Version Int, ExtStatus_Id Int Default 0, Foreign_Key Varchar(255), Guid_Fk Varchar(255));
Create Table If Not Exists AubucashRequest(Id Bigint Primary Key, DocumentClass_Id Bigint, Document_Id Bigint, Budget_Id Bigint, Version Int, ExtStatus_Id Int Default 0, Foreign_Key Varchar(255), Guid_Fk Varchar(255));
Create Table If Not Exists ExpAdvice(Id Bigint Primary Key, DocumentClass_Id Bigint, Document_Id Bigint, Budget_Id Bigint, Version Int, ExtStatus_Id Int Default 0, Foreign_Key Varchar(255), Guid_Fk Varchar(255));
Create Table If Not Exists InReOrder(Id Bigint Primary Key, DocumentClass_Id Bigint, Document_Id Bigint, Budget_Id Bigint, Version Int, ExtStatus_Id Int Default 0, Foreign_Key Varchar(255), Guid_Fk Varchar(255));
Create Table If Not Exists ExpSchedule(Id Bigint Primary Key, DocumentClass_Id Bigint, Document_Id Bigint, Budget_Id Bigint, Version Int, ExtStatus_Id Int Default 0, Foreign_Key Varchar(255), Guid_Fk Varchar(255));
Create Table If Not Exists ExpScheduleRegistry(Id Bigint Primary Key, DocumentClass_Id Bigint, Document_Id Bigint, Budget_Id Bigint, Version Int, ExtStatus_Id Int Default 0, Foreign_Key Varchar(255), Guid_Fk Varchar(255));
Create Table If Not Exists SrcOrder(Id Bigint Primary Key, DocumentClass_Id Bigint, Document_Id Bigint, Budget_Id Bigint, Version Int, ExtStatus_Id Int Default 0, Foreign_Key Varchar(255), Guid_Fk Varchar(255));
Create Table If Not Exists CancelReqOrder(Id Bigint Primary Key, DocumentClass_Id Bigint, Document_Id Bigint, Budget_Id Bigint, Version Int, ExtStatus_Id Int Default 0, Foreign_Key Varchar(255), Guid_Fk Varchar(255));
Create Table If Not Exists RegPassingFk(Id Bigint Primary Key, DocumentClass_Id Bigint, Document_Id Bigint, Budget_Id Bigint, Version Int, ExtStatus_Id Int Default 0, Foreign_Key Varchar(255), Guid_Fk Varchar(255));
Create Table If Not Exists unspentfundsdecode(Id Bigint Primary Key, DocumentClass_Id Bigint, Document_Id Bigint, Budget_Id Bigint, Version Int, ExtStatus_Id Int Default 0, Foreign_Key Varchar(255), Guid_Fk Varchar(255));
Create Table If Not Exists PayDetail(Id Bigint Primary Key, DocumentClass_Id Bigint, Document_Id Bigint, Budget_Id Bigint, Version Int, ExtStatus_Id Int Default 0, Foreign_Key Varchar(255), Guid_Fk Varchar(255), RegPassingFk_Id Bigint, DispStatus_Id Int);
Merge Into DocumentClass(Id, TableName) Key(Id) Values
(5, 'PayOrder'), (13, 'PayOrder'), (24, 'PayOrder'), (19, 'IncOrder'), (43, 'IncOrder'), (11, 'BudgOrder'), (48, 'BudgOrder'), (100, 'BudgOrder'), (101, 'BudgOrder'),
(104, 'SrcAdvice'), (75, 'PayRequest'), (118, 'SrcRequest'), (117, 'KbkDetail'), (12002, 'TargetGrantOper'), (194, 'AubucashRequest'), (195, 'AubucashRequest'),
(106, 'ExpAdvice'), (47, 'InReOrder'), (148, 'ExpSchedule'), (149, 'ExpScheduleRegistry'), (114, 'PayDetail'), (198, 'PayDetail'), (79, 'SrcOrder'), (80, 'SrcOrder'),
(182, 'CancelReqOrder'), (137, 'RegPassingFk'), (221, 'unspentfundsdecode'), (222, 'unspentfundsdecode');
